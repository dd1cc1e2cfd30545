/*
 * Builds a URL-encoded query string from a HashMap of String keys and values and joins the
 * key=value pairs with '&'.
 */
package jp.telbevo.reader.control.helper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

public abstract class QueryStringBuilder {
	/**
	 * A null encoding falls back to ISO-8859-1; an encoding name the runtime does not support
	 * becomes an IllegalArgumentException.
	 */
	private static String urlEncode(final String value, String encoding) {
		try {
			if (encoding == null) encoding = "ISO-8859-1";
			return URLEncoder.encode(value, encoding);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalArgumentException(e);
		}
	}

	@SuppressWarnings("rawtypes")
	public static String buildQueryString(HashMap parameters, String encoding) {
		StringBuilder query = new StringBuilder();
		// The order follows HashMap iteration, and a null value yields "key=": {a→"x y", b→null}
		// gives a=x+y and b= joined by '&'.
		for (final Object ok : parameters.keySet()) {
			final String item = urlEncode((String) ok, encoding) + "=";
			String ov = (String) parameters.get(ok);
			if (ov != null) {
				ov = urlEncode(ov, encoding);
			} else {
				ov = "";
			}
			if (query.length() > 0) {
				query.append('&');
			}
			query.append(item).append(ov);
		}
		return query.toString();
	}

}
