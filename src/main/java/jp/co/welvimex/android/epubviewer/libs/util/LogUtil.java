package jp.co.welvimex.android.epubviewer.libs.util;

import android.util.Log;

import java.util.IllegalFormatException;

/**
 * Log output of the EPUB viewer. Messages are String.format patterns when arguments are given;
 * verbose and debug output is formatted only when the tag is loggable at that level.
 */
public final class LogUtil {
	private static final String DEFAULT_TAG = "EpubViewer";

	private LogUtil() {
	}

	public static void v(String tag, String format, Object... args) {
		if (Log.isLoggable(tag(tag), Log.VERBOSE)) {
			Log.v(tag(tag), format(format, args));
		}
	}

	public static void d(String tag, String format, Object... args) {
		if (Log.isLoggable(tag(tag), Log.DEBUG)) {
			Log.d(tag(tag), format(format, args));
		}
	}

	public static void i(String tag, String format, Object... args) {
		Log.i(tag(tag), format(format, args));
	}

	public static void w(String tag, String format, Object... args) {
		Log.w(tag(tag), format(format, args));
	}

	public static void w(String tag, String message, Throwable t) {
		Log.w(tag(tag), message, t);
	}

	public static void e(String tag, String format, Object... args) {
		Log.e(tag(tag), format(format, args));
	}

	public static void e(String tag, String format, Throwable t, Object... args) {
		Log.e(tag(tag), format(format, args), t);
	}

	/**
	 * Trace output that is always written, for following rare paths in the field.
	 */
	public static void td(String tag, String message) {
		Log.i(tag(tag), message);
	}

	/**
	 * Logs the name of the calling method.
	 */
	public static void mark() {
		StackTraceElement caller = caller(0);
		if (caller != null) {
			d(simpleName(caller.getClassName()), "%s()", caller.getMethodName());
		}
	}

	/**
	 * Logs the given number of callers of the calling method.
	 */
	public static void markCallStack(String tag, int depth) {
		if (!Log.isLoggable(tag(tag), Log.DEBUG)) {
			return;
		}
		StringBuilder sb = new StringBuilder("call stack:");
		for (int i = 0; i <= depth; i++) {
			StackTraceElement e = caller(i);
			if (e == null) {
				break;
			}
			sb.append("\n  at ").append(e);
		}
		Log.d(tag(tag), sb.toString());
	}

	public static void dumpStackTrace(String tag, Throwable t) {
		Log.w(tag(tag), String.valueOf(t), t);
	}

	/**
	 * @param level 0 for the method that called into LogUtil, 1 for its caller, ...
	 */
	private static StackTraceElement caller(int level) {
		StackTraceElement[] stack = new Throwable().getStackTrace();
		// [0] caller(), [1] mark()/markCallStack(), [2] the method that called LogUtil
		int index = 2 + level;
		return index < stack.length ? stack[index] : null;
	}

	private static String simpleName(String className) {
		return className.substring(className.lastIndexOf('.') + 1);
	}

	private static String tag(String tag) {
		return tag == null || tag.length() == 0 ? DEFAULT_TAG : tag;
	}

	private static String format(String format, Object... args) {
		if (format == null) {
			return "";
		}
		if (args == null || args.length == 0) {
			return format;
		}
		try {
			return String.format(format, args);
		} catch (IllegalFormatException e) {
			return format;
		}
	}
}
