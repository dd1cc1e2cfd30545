/*
 * Serves content from a ResourceProvider through the loopback HTTP server, which starts listening
 * in the constructor. Each request is first checked against the provider's password, taken from
 * either the User-Agent header or an auth query parameter. It is then answered with the whole
 * resource or, when a Range header was parsed, with one byte range. Exceptions while building the
 * response become a 500 whose body is the exception text.
 */
package jp.co.welvimex.android.epubviewer.libs.epubengine.httpserver;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import jp.co.welvimex.android.epubviewer.libs.util.LogUtil;

public class HttpServer extends MiniHttpd {

	private static final String LOG_TAG = "HttpServer";

	private ResourceProvider mProvider;

	/**
	 * The server is accepting connections as soon as construction returns, because start() is
	 * called here after the provider is set.
	 */
	public HttpServer(ResourceProvider provider, int port) throws IOException {
		super(port);
		mProvider = provider;
		this.start();
	}

	/**
	 * Header keys were lowercased by the request parser, hence the "user-agent" key; either value
	 * equal to getPassword() is enough to pass.
	 */
	private boolean authentication(Properties header, Properties params) {
		String userAgent = (String) header.get("user-agent");
		String auth = (String) params.get("auth");
		// both values may carry the password, so they are masked in the log
		LogUtil.v(LOG_TAG, "User-Agent=" + (userAgent != null ? "****" : null) + ", auth=" + (auth != null ? "****" : null));

		if (userAgent != null && userAgent.equals(mProvider.getPassword())) {
			LogUtil.v(LOG_TAG, "authentication ok (A)");
			return true;
		}
		if (auth != null && auth.equals(mProvider.getPassword())) {
			LogUtil.v(LOG_TAG, "authentication ok (B)");
			return true;
		}

		LogUtil.v(LOG_TAG, "Check authentication failed");
		return false;
	}

	private HttpResponse createResponse(HttpRequest request) throws IOException {
		final InputStream originalIs = mProvider.getInputStream(request.uri);
		if (originalIs == null) {
			return new HttpResponse(Status.NOT_FOUND, "text/plain", "Error 404");
		}

		String mime = mProvider.getContentType(request.uri);
		long contentLength = mProvider.getContentLength(request.uri);
		// The same uri with the same provider hashCode always gives the same tag.
		String etag = Integer.toHexString((request.uri + String.valueOf(mProvider.hashCode())).hashCode());

		final HttpResponse response;

		//
		// Range Response
		//
		if (request.range != null) {
			// A start at or past the end yields 416; e.g. start 1000 on a 1000-byte resource
			// fails, since the last valid offset is 999.
			if (request.range.start >= contentLength) {
				// invalid range -> 416
				response = new HttpResponse(Status.RANGE_NOT_SATISFIABLE, "text/plain", "");
				response.addHeader("Content-Range", "bytes 0-0/" + contentLength);
				LogUtil.w(LOG_TAG, "Range overflow ");
				originalIs.close();
			} else {
				long rangeEnd;
				// An open-ended range (end parsed as -1) or an end past the data is clamped; e.g.
				// "bytes=100-" on 1000 bytes gives rangeEnd 999, rangeLen 900 and Content-Range
				// "bytes 100-999/1000".
				if (request.range.end < 0 || request.range.end >= contentLength) {
					rangeEnd = contentLength - 1;
				} else {
					rangeEnd = request.range.end;
				}
				long rangeLen = rangeEnd - request.range.start + 1;

				if (rangeLen < 0) {
					rangeLen = 0;
				}

				final long dataLen = rangeLen;
				// The wrapper reports the range length through available(), which is what
				// sendResponse uses to stop after rangeLen bytes; read() itself just passes
				// through.
				InputStream is = new InputStream() {
					public int available() {
						return (int) dataLen;
					}

					public int read() throws IOException {
						return originalIs.read();
					}

					public long skip(long n) throws IOException {
						return originalIs.skip(n);
					}

					public void close() throws IOException {
						originalIs.close();
					}
				};

				// Positions the underlying stream at the range start before the response is sent.
				is.skip(request.range.start);
				response = new HttpResponse(Status.PARTIAL_CONTENT, mime, is);
				response.addHeader("Content-Length", "" + rangeLen);
				response.addHeader("Content-Range", "bytes " + request.range.start + "-" + rangeEnd + "/" + contentLength);
				LogUtil.v(LOG_TAG, "Range response " + request.range.start + "-" + rangeEnd + "(" + rangeLen + ")");
			}
		} else {
			//
			// Normal Response
			//
			response = new HttpResponse(Status.OK, mime, originalIs);
			response.addHeader("Content-Length", "" + contentLength);
		}
		LogUtil.v(LOG_TAG, "Response ok " + mime + ", length=" + contentLength);
		response.addHeader("ETag", etag);
		response.addHeader("Accept-Ranges", "bytes");
		return response;
	}

	@Override
	public HttpResponse process(HttpRequest request) {
		HttpResponse response;
		LogUtil.v(LOG_TAG, request.toString());

		// Requests that fail the check never reach the provider.
		if (!authentication(request.header, request.params)) {
			response = new HttpResponse(Status.UNAUTHORIZED, "text/plain", "Unauthorized");
			return response;
		}

		try {
			response = createResponse(request);
		} catch (Exception ex) {
			LogUtil.dumpStackTrace(LOG_TAG, ex);
			response = new HttpResponse(Status.INTERNAL_SERVER_ERROR, "text/plain", ex.toString());
		}
		return response;
	}
}
