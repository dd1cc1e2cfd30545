package jp.co.welvimex.android.epubviewer.libs.epubengine.httpserver;

import java.io.IOException;
import java.io.InputStream;

/**
 * The resources that {@link HttpServer} serves, by request path.
 */
public interface ResourceProvider {
	/**
	 * @return the value a request must carry as User-Agent or as the "auth" parameter
	 */
	String getPassword();

	/**
	 * @return the resource's data, or null when there is no such resource
	 */
	InputStream getInputStream(String uri) throws IOException;

	String getContentType(String uri);

	long getContentLength(String uri);
}
