package app.bl2d.render;

/**
 * No-op debug log wrapper.
 */
public abstract class DebugLog {
	/**
	 * Every method discards its arguments, so these calls never produce output.
	 */
	public static void debug(String sourceName, String content) {
		// empty implement
	}
	public static void info(String sourceName, String content) {
		// empty implement
	}
	public static void trace(String sourceName, String content) {
		// empty implement
	}
}
