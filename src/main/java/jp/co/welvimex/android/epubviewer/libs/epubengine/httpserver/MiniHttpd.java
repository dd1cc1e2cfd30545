/*
 * Minimal HTTP/1.0 server on the loopback interface. One accept thread hands each connection to
 * its own daemon session thread, which parses a single request, passes it to the subclass's
 * process(), writes the reply and closes the connection. HttpRequest extracts method, path, query
 * parameters, lowercase-keyed headers and an optional byte range; HttpResponse carries status,
 * MIME type, extra headers and a body stream. start() must follow construction before anything is
 * accepted.
 */
package jp.co.welvimex.android.epubviewer.libs.epubengine.httpserver;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Properties;

public abstract class MiniHttpd {

	private int mPort;
	private final ServerSocket mServerSocket;
	private Thread mThread;

	public MiniHttpd(int port) throws IOException {
		mPort = port;
		// A null host name resolves to the loopback address, so only local clients can connect;
		// backlog 0 lets the platform pick its default.
		mServerSocket = new ServerSocket(mPort, 0, InetAddress.getByName(null));
		mThread = new Thread(new Runnable() {
			public void run() {
				try {
					// Loops until accept throws, which is what happens once stop() closes the
					// socket.
					while (true) {
						new HttpSession(mServerSocket.accept());
					}
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		});
		// Daemon, so the accept thread does not keep the JVM alive.
		mThread.setDaemon(true);
	}

	static enum Method {
		GET, POST, PUT, DELETE, HEAD, OPTIONS, CONNECT;
	}

	static enum Status {
		OK, PARTIAL_CONTENT, RANGE_NOT_SATISFIABLE, REDIRECT, UNAUTHORIZED, FORBIDDEN, NOT_FOUND, INTERNAL_SERVER_ERROR, NOT_IMPLEMENTED;

		@Override
		public String toString() {
			switch (this) {
			case OK:
				return "200 OK";
			case PARTIAL_CONTENT:
				return "206 Partial Content";
			case RANGE_NOT_SATISFIABLE:
				return "416 Requested Range Not Satisfiable";
			case REDIRECT:
				return "301 Moved Permanently";
			case UNAUTHORIZED:
				return "401 Unauthorized";
			case FORBIDDEN:
				return "403 Forbidden";
			case NOT_FOUND:
				return "404 Not Found";
			case INTERNAL_SERVER_ERROR:
				return "500 Internal Server Error";
			case NOT_IMPLEMENTED:
				return "501 Not Implemented";
			default:
				throw new RuntimeException("Unknown status code");
			}
		}
	}

	static class HttpRequest {
		public final Method method;
		public final String uri;
		public final Properties params = new Properties();
		public final Properties header = new Properties();
		public final Range range;

		public static class Range {
			public final long start;
			public final long end;

			public Range(long s, long e) {
				start = s;
				end = e;
			}
		}

		public HttpRequest(InputStream is) throws IOException {
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			String line = reader.readLine();
			if (line == null) {
				throw new BadRequestException("Syntax Error.");
			}
			String[] parts = line.split(" ");
			if (parts == null || parts.length < 2) {
				throw new BadRequestException("Syntax Error.");
			}
			// An unknown method name makes valueOf throw IllegalArgumentException, which the
			// session treats like any non-IO failure: the socket is closed with no reply.
			this.method = Method.valueOf(parts[0].toUpperCase());
			String tempUri = parts[1];

			int qpos = tempUri.indexOf("?");
			if (qpos < 0) {
				this.uri = tempUri;
			} else {
				parseParams(tempUri.substring(qpos + 1), this.params);
				this.uri = tempUri.substring(0, qpos);
			}
			// Headers end at the first blank line or end of stream; any request body is not read.
			while ((line = reader.readLine()) != null && (line.trim().length() != 0)) {
				parseHeader(line, this.header);
			}
			this.range = parseRange(this.header.getProperty("range"));
		}

		private static void parseHeader(String line, Properties header) {
			// Splits at the first colon only, so "Host: localhost:8080" keeps its port; lines
			// without a colon are skipped.
			String[] parts = line.split(":", 2);
			if (parts.length < 2) {
				return;
			}
			header.put(parts[0].trim().toLowerCase(), parts[1].trim());
		}

		private static void parseParams(String tempUri, Properties params) {
			for (String c : tempUri.split("&")) {
				// Values are not URL-decoded, a key without '=' maps to an empty string, and a
				// repeated key keeps its last value.
				String[] parts = c.split("=");
				params.put(parts[0], parts.length > 1 ? parts[1] : "");
			}
		}

		private static Range parseRange(String rangeString) {
			long start = -1;
			long end = -1;
			if (rangeString != null && rangeString.startsWith("bytes=")) {
				rangeString = rangeString.substring(6);
				int minus = rangeString.indexOf('-');
				// Requires digits before '-', so a suffix range like "bytes=-500" (minus at 0)
				// returns null and the resource is sent whole. An empty or non-numeric end becomes
				// -1 for the caller to clamp.
				if (minus > 0) {
					try {
						String strStart = rangeString.substring(0, minus);
						start = Long.parseLong(strStart);
					} catch (NumberFormatException e) {
						start = -1;
					}
					try {
						String strEnd = rangeString.substring(minus + 1);
						end = Long.parseLong(strEnd);
					} catch (NumberFormatException e) {
						end = -1;
					}
				}
			}
			if (start >= 0) {
				return new Range(start, end);
			}
			return null;
		}

		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("HttpRequest ").append(method).append(" ").append(uri);
			return sb.toString();
		}
	}

	static class HttpResponse {
		public final Status status;
		public final String mime;
		public final Properties header;
		public InputStream data;

		public HttpResponse(Status status, String mimeType, InputStream data) {
			this.status = status;
			this.mime = mimeType;
			this.data = data;
			this.header = new Properties();
		}

		public HttpResponse(Status status, String mimeType, String data) {
			this.status = status;
			this.mime = mimeType;
			this.header = new Properties();
			try {
				// getBytes uses the platform default charset; a null message leaves the body null.
				this.data = new ByteArrayInputStream(data.getBytes());
			} catch (Exception e) {
				this.data = null;
			}
		}

		public void addHeader(String name, String value) {
			this.header.put(name, value);
		}
	}

	static class BadRequestException extends RuntimeException {
		private static final long serialVersionUID = 1L;

		public BadRequestException(String message) {
			super(message);
		}
	}

	private class HttpSession implements Runnable {
		private Socket mSocket;

		public HttpSession(Socket s) {
			mSocket = s;
			Thread thread = new Thread(this);
			thread.setDaemon(true);
			thread.start();
		}

		public void run() {
			try {
				InputStream is = mSocket.getInputStream();
				if (is == null) {
					return;
				}
				// A BadRequestException or other runtime failure while parsing or processing
				// reaches the last catch, which only closes the socket.
				HttpRequest request = new HttpRequest(is);
				HttpResponse response = process(request);
				if (response != null) {
					sendResponse(response);
				}
				is.close();
			} catch (IOException ioe) {
				// An IOException gets a best-effort 500, and any failure while writing it is
				// swallowed.
				try {
					sendInternalServerError("SERVER INTERNAL ERROR: IOException: " + ioe.getMessage());
				} catch (Throwable t) {
				}
			} catch (Exception e) {
				try {
					mSocket.close();
				} catch (IOException ignored) {
				}
			}
		}

		void sendInternalServerError(String string) throws IOException {
			sendResponse(new HttpResponse(Status.INTERNAL_SERVER_ERROR, "text/plain", string));
		}

		void sendResponse(HttpResponse response) throws IOException {
			DataOutputStream os = new DataOutputStream(mSocket.getOutputStream());
			try {
				// Status.toString supplies the code and reason text; extra headers follow in
				// Hashtable order, not insertion order.
				os.writeBytes("HTTP/1.0 " + response.status + " \r\n");
				os.writeBytes("Content-Type: " + response.mime + " \r\n");
				Enumeration<?> en = response.header.keys();
				while (en.hasMoreElements()) {
					String name = (String) en.nextElement();
					String value = response.header.getProperty(name);
					os.writeBytes(name + ": " + value + "\r\n");
				}
				os.writeBytes("\r\n");
				// The body length is read from available() once, so at most that many bytes are
				// sent, fewer if the stream ends early; HttpServer's range wrapper relies on this.
				int pending = response.data.available();
				byte[] buff = new byte[1024];
				while (pending > 0) {
					int bufferSize = pending > buff.length ? buff.length : pending;
					int read = response.data.read(buff, 0, bufferSize);
					if (read <= 0) {
						break;
					}
					os.write(buff, 0, read);
					pending -= read;
				}
				os.flush();
			} finally {
				try {
					// The body stream is closed even if closing the socket stream throws.
					os.close();
				} finally {
					response.data.close();
				}
			}
		}
	}

	abstract HttpResponse process(HttpRequest request);

	/**
	 * Calling this twice throws IllegalThreadStateException, since a Thread can be started only
	 * once.
	 */
	public void start() {
		mThread.start();
	}

	public void stop() {
		// Closing the socket makes the blocked accept throw, ending the loop so join returns;
		// session threads still running are not waited for.
		try {
			mServerSocket.close();
			mThread.join();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
