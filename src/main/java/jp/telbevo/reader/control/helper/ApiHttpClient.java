/*
 * Sends HTTPS requests to the API hosts taken from ServerConfig and turns each response body into
 * a HashMap. A caller first fills this instance's shared params through putParam, putCredentials
 * or putVersionAndUdid, and may also call setTimeout and the two sync setters; then it calls a
 * POST or GET method. POSTs send params as a form body; GETs add the map they are given to the URL
 * as a query string. postStringUrl and getWithParams run the exchange on a worker thread and wait
 * for it; getParsed and postAndParse run it on the caller's thread. The parser is chosen by
 * matching the URL against resource-bundle command strings, and a pending sync flag saves the
 * server's Date header once.
 */
package jp.telbevo.reader.control.helper;

import app.shelf.CommonEnvironment;
import app.shelf.RequestState;

import app.exception.ConnectionException;
import app.exception.HttpResponseException;

import app.model.StorageInfo;
import app.model.ViewerState;

import app.preference.DisposableAcquisitionPreference;
import app.preference.HistoryPreference;

import app.util.DeviceUtil;
import app.util.JsonUtils;
import app.util.LogUtil2;
import app.util.PListParser;
import app.util.ServerConfig;
import app.util.StringUtils;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import jp.telbevo.reader.main.MainApplication;
import jp.telbevo.reader.util.web.WebViewSettings;

import lombok.SneakyThrows;

public class ApiHttpClient {
	/**
	 * Log tag passed to every LogUtil2.logTagged call in this class.
	 */
	private static String tag = "f";
	/**
	 * Supplies the protocol, path segments, command names, header names and URL patterns used to
	 * build URLs and to choose a parser.
	 */
	private static ResourceBundle resourceBundle = ResourceBundle.getBundle("jp.telbevo.reader.resources.resources");
	/**
	 * Used for both connect and read timeouts whenever the instance timeout is left at 0; 180000
	 * ms is three minutes.
	 */
	private static int defaultTimeout = 180000;
	/**
	 * getParsed copies this into the instance timeout before it sends, so its GETs use 5000 ms
	 * unless this static is changed.
	 */
	public static int connectTimeout = 5000;
	public static int readTimeout = 5000;
	/** Request timeouts (ms) of single API calls, given through RequestState. */
	public static final int REQUEST_TIMEOUT = 10000;
	public static final int MEMBER_CHECK = 10000;
	public static final int PRODUCT_DETAIL = 10000;

	/**
	 * Zero means use defaultTimeout; any other value is applied as both the connect and read
	 * timeout in milliseconds.
	 */
	private int timeout = 0;
	/**
	 * One-shot requests to save the next successful GET's Date header: the first flag goes to
	 * HistoryPreference, the second to DisposableAcquisitionPreference, and each is cleared once
	 * saved.
	 */
	public boolean syncServerTime = false, syncServerTimeOther = false;
	/**
	 * Request parameters shared by every POST made through this instance; no method here clears
	 * it, so values stay from one call to the next.
	 */
	HashMap params = null;

	public ApiHttpClient() {
		this.params = new HashMap();
	}

	/**
	 * Returns only the first value of a multi-valued header, e.g. a list of two values gives the
	 * first one. It returns null when the map, the key, the entry or the list is missing or empty.
	 */
	private String getHeaderValue(Map header_fields, String key) {
		if (header_fields == null || key == null) return null;

		if (header_fields.get(key) == null) return null;
		if (((List)header_fields.get(key)).size() > 0) {
			return (String)((List)header_fields.get(key)).get(0);
		} else {
			return null;
		}
	}

	/**
	 * Recreates the map if it has been set to null, so the put helpers never see null.
	 */
	private HashMap getParams() {
		if (this.params == null) {
			this.params = new HashMap();
		}
		return this.params;
	}

	/**
	 * Returns the ConnectivityManager type constant of the active network only if it is connected;
	 * otherwise it returns -1, including when there is no active network at all.
	 */
	public static int getNetworkType() {
		NetworkInfo networkinfo = ((ConnectivityManager) MainApplication.getAppContext()
		        .getSystemService("connectivity")).getActiveNetworkInfo();
		if (networkinfo != null && networkinfo.isConnected()) {
			return networkinfo.getType();
		}
		return -1;
	}

	/**
	 * Logs the failure and returns null instead of throwing when the connection object cannot be
	 * created.
	 */
	public static HttpsURLConnection openConnection(URL url) {
		HttpsURLConnection conn = null;
		try {
			conn = (HttpsURLConnection)url.openConnection();
		} catch (IOException e) {
			LogUtil2.logExceptionDetail(e);
			return null;
		}
		return conn;
	}

	/**
	 * Exact, case-sensitive match on the Content-Encoding header; a null connection counts as not
	 * gzipped.
	 */
	private boolean isGzipEncoded(HttpsURLConnection con) {
		if (con != null && "gzip".equals(con.getContentEncoding())) {
			return true;
		}

		return false;
	}

	/**
	 * Must run before the request is sent, because the timeouts and request properties must be set
	 * before the connection opens.
	 */
	private void applyRequestHeaders(HttpsURLConnection con) {
		if (this.timeout == 0) {
			con.setConnectTimeout(defaultTimeout);
			con.setReadTimeout(defaultTimeout);
		} else {
			con.setConnectTimeout(this.timeout);
			con.setReadTimeout(this.timeout);
		}

		LogUtil2.logTagged(tag, "HttpsURLConnection set timeout is " + con.getConnectTimeout() + ", API is " + con.getURL());

		con.setRequestProperty("User-Agent", WebViewSettings.getUserAgent());

		// When a stored string exists it is sent with a trailing ";" under the header named in the
		// bundle; otherwise that header is still sent, with an empty value.
		String ua = CommonEnvironment.getStoredString();
		if (ua != null) {
			ua = ua + ";";
			con.setRequestProperty(resourceBundle.getString("BLbrowserUA").trim(), ua);
		} else {
			con.setRequestProperty(resourceBundle.getString("BLbrowserUA").trim(), "");
		}

		con.setRequestProperty("Accept-Encoding", "gzip, deflate");
	}

	/**
	 * Picks a path segment by the command's group: cloud commands, download/license/font commands,
	 * log upload, or the general type for any other command. It joins the segment and the command
	 * with exactly one "/" unless the segment already ends with "/" or the command starts with
	 * one, and always uses port 443.
	 */
	public URL buildApiUrl(String cmd) throws MalformedURLException {
		String apiType = null;
		String protocol = this.resourceBundle.getString("protocolHttps").trim();
		String host = ServerConfig.getInstance().getBaseHost();

		if (cmd.equals(resourceBundle.getString("getCloudUrl")) || cmd.equals(resourceBundle.getString("setCloudUrl")) ||
			cmd.equals(resourceBundle.getString("updateRecentlyReadUrl")) ||
			cmd.equals(resourceBundle.getString("deleteRecentlyReadUrl"))) {
			apiType = resourceBundle.getString("cloudTypeUrl").trim();
		} else if (cmd.equals(resourceBundle.getString("downloadCompleteRecCmd")) ||
			cmd.equals(resourceBundle.getString("downloadCompleteRec2Cmd")) ||
			cmd.equals(resourceBundle.getString("downloadcontentsUrl")) ||
			cmd.equals(resourceBundle.getString("downloaddirectUrl")) ||
			cmd.equals(resourceBundle.getString("licenseTokenCmd")) ||
			cmd.equals(resourceBundle.getString("fontResURL"))) {
			apiType = resourceBundle.getString("downloadTypeUrl").trim();
		} else if (cmd.equals(resourceBundle.getString("loguploadUrl"))) {
			apiType = resourceBundle.getString("logTypeUrl").trim();
		} else {
			apiType = resourceBundle.getString("typeURL").trim();
		}

		StringBuilder sb = new StringBuilder();
		sb.append("/");
		sb.append(apiType);
		// Example: segment "api" and command "x" give "/api/x", and segment "api/" gives "/api/x"
		// too; the || stops early, so cmd is only read when the segment does not end with "/".
		if (apiType.charAt(apiType.length() - 1) == '/' || cmd.charAt(0) == '/') {
			sb.append(cmd);
		} else {
			sb.append("/");
			sb.append(cmd);
		}

		return new URL(protocol, host, 443,  sb.toString());
	}

	/**
	 * Like buildApiUrl but on the recommend host and without a type segment; a path such as "a/b"
	 * gets a leading slash and becomes "/a/b". The path must not be empty.
	 */
	public URL buildHttpsUrl(String url) throws MalformedURLException {
		String protocol = this.resourceBundle.getString("protocolHttps").trim();
		String host = ServerConfig.getInstance().getRecommendHost().trim();

		StringBuilder sb = new StringBuilder();
		if (url.charAt(0) != '/') {
			sb.append("/");
		}
		sb.append(url);

		return new URL(protocol, host, 443, sb.toString());
	}

	@SneakyThrows
	public HashMap postStringUrl(String strUrl) {
		HashMap result = new HashMap();

		URL url = null;
		url = new URL(strUrl);

		LogUtil2.logTd("url_http_request:POST", strUrl);

		HttpsURLConnection con = openConnection(url);

		applyRequestHeaders(con);

		// Adds format=json to the shared params, so it also stays in place for later requests on
		// this instance.
		getParams().put("format", "json");
		String query = QueryStringBuilder.buildQueryString(getParams(), "UTF-8");
		try {
			LogUtil2.logTagged(tag, " POST DATA length is " + query.length());
		} catch (Exception e) {
			LogUtil2.logTagged(tag, " POST DATA can not print...");
		}
		con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");

		try {
			PostRequestThread requestThread = new PostRequestThread(con, query);
			requestThread.start();
			// join blocks the caller until the worker finishes, so from the caller's side the
			// request is synchronous, and the worker's fields are visible after it returns.
			requestThread.join();
			// The worker only writes 200 or -2 here; any other HTTP status leaves the initial -1,
			// which falls through to the "http execute failed" branch.
			int response_code = requestThread.getResponseCode();
			Exception e = requestThread.getException();
			// The stored exception is checked first, so a transport failure wins over any response
			// code and is rethrown wrapped in IOException.
			if (e != null) {
				throw new IOException(e);
			} else if (response_code == -2) {
				// -2 marks a response body that could not be parsed
				throw new HttpResponseException(HttpResponseException.ErrorType.PLIST_PARSE);
			} else if (response_code != 200) {
				throw new HttpResponseException("http execute failed");
			}

			return requestThread.getResult();
		} catch(InterruptedException e) {
			throw new IOException(e);
		} finally {
		}
	}

	public HashMap postUrl(URL url) {
		return postStringUrl(url.toString());
	}

	/**
	 * The passed map is modified by adding format=json. Keys and values are added to the URL by
	 * their string form without URL-encoding, so callers must pass values that are already safe
	 * for a URL.
	 */
	@SneakyThrows
	public HashMap getWithParams(String strUrl, HashMap params) {
		HashMap result = new HashMap();

		StringBuilder sb = new StringBuilder();
		sb.append(strUrl);
		sb.append("?");
		params.put("format", "json");
		Set set = params.keySet();
		Iterator itr = set.iterator();
		String key = null;
		while (itr.hasNext()) {
			key = (String)itr.next();
			sb.append(key);
			sb.append("=");
			sb.append(params.get(key));
			sb.append("&");
		}

		// Cuts off the trailing "&"; because format=json is always added, there is at least one
		// pair. Example: {a=1} plus format gives "url?a=1&format=json", in HashMap iteration
		// order.
		String url = sb.substring(0, sb.lastIndexOf("&"));

		LogUtil2.logTd("url_http_request:GET", url);
		HttpsURLConnection con = openConnection(new URL(url));

		applyRequestHeaders(con);

		try {
			GetRequestThread requestThread = new GetRequestThread(con);
			requestThread.start();
			requestThread.join();
			int response_code = requestThread.getResponseCode();
			Exception e = requestThread.getException();
			if (e != null) {
				throw new IOException(e);
			} else if (response_code != 200) {
				throw new HttpResponseException("http execute failed");
			}
			return requestThread.getResult();
		} catch(InterruptedException e) {
			throw new IOException(e);
		} finally {
		}

	}

	/**
	 * Same query building as getWithParams, but the request runs on the caller's thread and errors
	 * are thrown directly. It returns an empty map when the connection is null or its URL string
	 * is empty.
	 */
	public HashMap getParsed(String strUrl, HashMap params) throws IOException {
    	HashMap result = new HashMap();
		InputStream is = null;

		StringBuilder sb = new StringBuilder();
		sb.append(strUrl);
		sb.append("?");
		params.put("format", "json");
		Set set = params.keySet();
		Iterator itr = set.iterator();
		String key = null;
		while (itr.hasNext()) {
			key = (String)itr.next();
			sb.append(key);
			sb.append("=");
			sb.append(params.get(key));
			sb.append("&");
		}

		String url = sb.substring(0, sb.lastIndexOf("&"));

		LogUtil2.logTd("url_http_request:GET", url);
		HttpsURLConnection con = openConnection(new URL(url));

		// This overwrites the instance timeout, so later requests on this instance also use
		// connectTimeout instead of defaultTimeout.
		this.setTimeout(connectTimeout);
		applyRequestHeaders(con);

		try {
			if (con != null) {
				if (!StringUtils.isEmpty(con.getURL().toString())) {
					con.setRequestMethod("GET");
					con.setDoInput(true);
					con.connect();
					if (con.getResponseCode() == 200) {
						if (isGzipEncoded(con)) {
							is = new GZIPInputStream(con.getInputStream());
						} else {
							is = con.getInputStream();
						}

						String requestUrl = con.getURL().toString();
						// The match uses > 0 rather than >= 0, which a command inside the path of
						// a full URL still passes. The "markermemo" test sets the boolean flag
						// given to the XML parser.
						if (requestUrl.indexOf(this.resourceBundle.getString("getCloudUrl")) > 0) {
							result = JsonUtils.parseXmlResult(is, requestUrl.indexOf("markermemo") < 0 ? false : true);
						} else if (requestUrl.indexOf(this.resourceBundle.getString("tagLinksCmd")) > 0 ||
								requestUrl.indexOf(this.resourceBundle.getString("noChargePrimeCmd")) > 0) {
							// These commands keep the raw body text, stored under the
							// JsonUtils.format key, instead of a parsed structure.
							result.put(JsonUtils.format, JsonUtils.readAll(is));
						} else {
							result = JsonUtils.parseData(is);
						}

						// The Date header is saved only after a 200 with a non-null result;
						// syncServerTime takes priority, and only the flag that was used is
						// cleared.
						if (this.syncServerTime || this.syncServerTimeOther) {
							String serverDate = getHeaderValue(con.getHeaderFields(), "Date");
							if (serverDate != null && result != null) {
								if (this.syncServerTime) {
									HistoryPreference historyPref = new HistoryPreference(MainApplication.getAppContext());
									historyPref.updateServerDate(serverDate);
									this.setSyncServerTime(false);
								} else if (this.syncServerTimeOther) {
									DisposableAcquisitionPreference dp = new DisposableAcquisitionPreference();
									dp.setServerDateFromHeader(serverDate);
									this.setSyncServerTimeOther(false);
								}
							}
						}
					} else {
						// This exception is caught by one of the handlers below and comes back out
						// wrapped in IOException.
						throw new HttpResponseException("http execute failed");
					}
				}
			}

		} catch (SocketTimeoutException e) {
			LogUtil2.logTagged(tag, "SocketTimeoutException: " + e.getMessage() + " URL: " + con.getURL());
			throw new IOException(e);
		} catch (IOException e) {
			LogUtil2.logTagged(tag, "IOException: " + e.getMessage() + " URL: " + con.getURL());
			throw new IOException(e);
		} catch (Exception e) {
			LogUtil2.logTagged(tag, "Exception: " + e.getMessage() + " URL: " + con.getURL());
			throw new IOException(e);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					LogUtil2.logExceptionDetail(e);
				}
			}
			// Runs on both success and failure, so the stream is closed and the connection
			// released before the result or exception leaves.
			con.disconnect();
		}
		return result;
    }

	/**
	 * Sends the shared params as a POST on the caller's thread and parses the body according to
	 * the URL; every error except a ConnectionException leaves as IOException.
	 */
	public HashMap postAndParse(URL url) throws HttpResponseException, IOException {
		HashMap result = new HashMap();

		LogUtil2.logTd("url_http_request:POST", url.toString());
		HttpsURLConnection con = openConnection(url);

		applyRequestHeaders(con);

        getParams().put("format", "json");
        String query = QueryStringBuilder.buildQueryString(getParams(), "UTF-8");
        try {
        	LogUtil2.logTagged(tag, " POST DATA length is " + query.length());
        } catch (Exception e) {
        	LogUtil2.logTagged(tag, " POST DATA can not print...");
        }
        con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");

        InputStream is = null;
		DataOutputStream wr = null;
		try {
			if (!StringUtils.isEmpty(con.getURL().toString())) {
				con.setRequestMethod("POST");
				con.setDoOutput(true);
				con.setDoInput(true);
				// Opening the output stream connects implicitly, so the body is written before
				// connect(), which then has no further effect.
				wr = new DataOutputStream(con.getOutputStream());
				wr.writeBytes(query);
				wr.flush();
				wr.close();
				con.connect();
				if (con.getResponseCode() == 200) {
					if (isGzipEncoded(con)) {
						is = new GZIPInputStream(con.getInputStream());
					} else {
						is = con.getInputStream();
					}
					// The bundle pattern must match the whole URL string (String.matches), unlike
					// the substring checks that follow; this is the only branch that uses the
					// PList parser.
					if (url.toString().matches(this.resourceBundle.getString("validateURL"))) {
						result = PListParser.parse(is);
					} else if (url.toString().indexOf(this.resourceBundle.getString("setCloudUrl")) >= 0) {
						result = JsonUtils.parseXmlResult(is, false);
					} else if (url.toString().indexOf(ServerConfig.getInstance().getRecommendHost()) >= 0 &&
							url.toString().indexOf(this.resourceBundle.getString("kinesisLogCmd")) >= 0) {
						result = JsonUtils.parseStream(is, null);
					} else {
						result = JsonUtils.parseData(is);
					}
				} else {
					throw new HttpResponseException("http execute failed");
				}
			}
		} catch (ConnectionException e) {
			LogUtil2.logTagged(tag, "PListParseException: " + e.getMessage() + " URL: " + con.getURL());
			throw new HttpResponseException(HttpResponseException.ErrorType.PLIST_PARSE);
		} catch (SocketTimeoutException e) {
			LogUtil2.logTagged(tag, "SocketTimeoutException: " + e.getMessage() + " URL: " + con.getURL());
			throw new IOException(e);
		} catch (IOException e) {
			LogUtil2.logTagged(tag, "IOException: " + e.getMessage() + " URL: " + con.getURL());
			throw new IOException(e);
		} catch (Exception e) {
			LogUtil2.logTagged(tag, "Exception: " + e.getMessage() + " URL: " + con.getURL());
			throw new IOException(e);
		} finally {
			if (wr != null) {
				try {
					wr.close();
				} catch (IOException e) {
					LogUtil2.logExceptionDetail(e);
				}
			}
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					LogUtil2.logExceptionDetail(e);
				}
			}
			con.disconnect();
		}

		return result;
	}

    public void setSyncServerTimeOther(boolean onOff) {
		this.syncServerTimeOther = onOff;
	}

	/**
	 * Copies the response map's "result_cd" into setCurrentPage and "message" into setBookmark; a
	 * missing key passes null.
	 */
	public void fillResultStatus(ViewerState ch, HashMap ht) {
		ch.setCurrentPage((String)ht.get("result_cd"));
		ch.setBookmark((String)ht.get("message"));
	}

	/**
	 * Puts req.getPageUrl() under "password" and req.getResponseBody() under "user_id" in the
	 * shared params.
	 */
	public void putCredentials(RequestState req) {
        getParams().put("password", req.getPageUrl());
        getParams().put("user_id", req.getResponseBody());
	}

	/**
	 * The UDID parameter's key name comes from the bundle, and its value is the terminal id from
	 * DeviceUtil.
	 */
	public void putVersionAndUdid(StorageInfo si) {
		String udid = DeviceUtil.getTerminalId();
		getParams().put("version", si.getName());
		getParams().put(resourceBundle.getString("udidName").trim(), udid);
	}

	public void putParam(String key, String param) {
		getParams().put(key, param);
	}

	public void setSyncServerTime(boolean onOff) {
		this.syncServerTime = onOff;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	/**
	 * Carries the outcome of one request from the worker thread back to the caller, which reads
	 * these fields only after join.
	 */
	private abstract class RequestThread extends Thread {
		public Exception exception;
		public HashMap result;
		public HttpsURLConnection connection;
		/**
		 * -1 is kept unless a 200 is seen, or until PostRequestThread sets -2 on a
		 * ConnectionException; callers treat anything other than 200 or -2 as a failed request.
		 */
		public int responseCode = -1;

		RequestThread(HttpsURLConnection con) {
			this.connection = con;
			this.exception = null;
			// Starts as an empty map, so a request that never reaches the parser still yields a
			// non-null result.
			this.result = new HashMap();
		}

		public Exception getException() {
			return this.exception;
		}

		public HashMap getResult() {
			return this.result;
		}

		public int getResponseCode() {
			return this.responseCode;
		}
	}

	private class GetRequestThread extends RequestThread {
		GetRequestThread(HttpsURLConnection con) {
			super(con);
		}

		/**
		 * Same rule as the outer helper: the first value of the header, or null when anything is
		 * missing or empty.
		 */
		private String getHeaderValue(Map header_fields, String key) {
			if (header_fields == null || key == null) return null;

			if (header_fields.get(key) == null) return null;
			if (((List)header_fields.get(key)).size() > 0) {
				return (String)((List)header_fields.get(key)).get(0);
			} else {
				return null;
			}
		}

		@Override
		public void run() {
			InputStream is = null;
			try {
				if (this.connection != null) {
					if (!StringUtils.isEmpty(this.connection.getURL().toString())) {
						this.connection.setRequestMethod("GET");
						this.connection.setDoInput(true);
						this.connection.connect();
						if (this.connection.getResponseCode() == 200) {
							this.responseCode = this.connection.getResponseCode();
							if (isGzipEncoded(this.connection)) {
								is = new GZIPInputStream(this.connection.getInputStream());
							} else {
								is = this.connection.getInputStream();
							}

							String requestUrl = this.connection.getURL().toString();
							if (requestUrl.indexOf(resourceBundle.getString("getCloudUrl")) > 0) {
								this.result = JsonUtils.parseXmlResult(is, requestUrl.indexOf("markermemo") < 0 ? false : true);
							} else if (requestUrl.indexOf(resourceBundle.getString("tagLinksCmd")) > 0 ||
									requestUrl.indexOf(resourceBundle.getString("noChargePrimeCmd")) > 0) {
								this.result.put(JsonUtils.format, JsonUtils.readAll(is));
							} else {
								this.result = JsonUtils.parseData(is);
							}

							// The flags and setters belong to the outer instance; the caller's
							// join makes the cleared flags visible once the request is done.
							if (syncServerTime || syncServerTimeOther) {
								String serverDate = getHeaderValue(this.connection.getHeaderFields(), "Date");
								if (serverDate != null && this.result != null) {
									if (syncServerTime) {
										HistoryPreference historyPref = new HistoryPreference(MainApplication.getAppContext());
										historyPref.updateServerDate(serverDate);
										setSyncServerTime(false);
									} else if (syncServerTimeOther) {
										DisposableAcquisitionPreference dp = new DisposableAcquisitionPreference();
										dp.setServerDateFromHeader(serverDate);
										setSyncServerTimeOther(false);
									}
								}
							}
						}
					}
				}

			} catch (SocketTimeoutException e) {
				LogUtil2.logTagged(tag, "SocketTimeoutException: " + e.getMessage() + " URL: " + this.connection.getURL());
			this.exception = e;
			} catch (IOException e) {
				LogUtil2.logTagged(tag, "IOException: " + e.getMessage() + " URL: " + this.connection.getURL());
				this.exception = e;
			} catch (Exception e) {
				LogUtil2.logTagged(tag, "Exception: " + e.getMessage() + " URL: " + this.connection.getURL());
				this.exception = e;
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						LogUtil2.logExceptionDetail(e);
					}
				}
				// Disconnects in finally so the connection is released whether parsing succeeded
				// or failed.
				if (this.connection != null) {
					this.connection.disconnect();
				}
			}
		}
	}

	private class PostRequestThread extends RequestThread {
		/**
		 * Form-encoded query built by postStringUrl, written as bytes by writeBytes, which keeps
		 * only the low byte of each char.
		 */
		String postBody;

		PostRequestThread(HttpsURLConnection con, String postBody) {
			super(con);
			this.postBody = postBody;
		}

		@Override
		public void run() {
			InputStream is = null;
			DataOutputStream wr = null;
			try {
				if (this.connection != null) {
					if (!StringUtils.isEmpty(this.connection.getURL().toString())) {
						this.connection.setRequestMethod("POST");
						this.connection.setDoOutput(true);
						this.connection.setDoInput(true);

						wr = new DataOutputStream(this.connection.getOutputStream());
						wr.writeBytes(this.postBody);
						wr.flush();
						wr.close();

						this.connection.connect();
						if (this.connection.getResponseCode() == 200) {
							this.responseCode = this.connection.getResponseCode();
							if (isGzipEncoded(this.connection)) {
								is = new GZIPInputStream(this.connection.getInputStream());
							} else {
								is = this.connection.getInputStream();
							}

							String requestUrl = this.connection.getURL().toString();
							if (requestUrl.matches(resourceBundle.getString("validateURL"))) {
								this.result = PListParser.parse(is);
							} else if (requestUrl.indexOf(resourceBundle.getString("setCloudUrl")) >= 0) {
								this.result = JsonUtils.parseXmlResult(is, false);
							} else if (requestUrl.indexOf(ServerConfig.getInstance().getRecommendHost()) >= 0 &&
									requestUrl.indexOf(resourceBundle.getString("kinesisLogCmd")) >= 0) {
								this.result = JsonUtils.parseStream(is, null);
							} else {
								this.result = JsonUtils.parseData(is);
							}
						}
					}
				}
			} catch (ConnectionException e) {
				LogUtil2.logTagged(tag, "PListParseException: " + e.getMessage() + " URL: " + this.connection.getURL());
				// Leaves exception null and sets -2, so postStringUrl reaches its PLIST_PARSE
				// branch rather than the IOException branch.
				this.responseCode = -2;
			} catch (SocketTimeoutException e) {
				LogUtil2.logTagged(tag, "SocketTimeoutException: " + e.getMessage() + " URL: " + this.connection.getURL());
				this.exception = e;
			} catch (IOException e) {
				LogUtil2.logTagged(tag, "IOException: " + e.getMessage() + " URL: " + this.connection.getURL());
				this.exception = e;
			} catch (Exception e) {
				LogUtil2.logTagged(tag, "Exception: " + e.getMessage() + " URL: " + this.connection.getURL());
				this.exception = e;
			} finally {
				// A second close after the one in the try block is allowed, and it covers failures
				// that happen between opening and closing the stream.
				if (wr != null) {
					try {
						wr.close();
					} catch (IOException e) {
						LogUtil2.logExceptionDetail(e);
					}
				}
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						LogUtil2.logExceptionDetail(e);
					}
				}
				if (this.connection != null) {
					this.connection.disconnect();
				}
			}
		}
	}
}
