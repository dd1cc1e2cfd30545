package app.util;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * String helpers. Lengths and cuts that speak of code points count a surrogate pair as one
 * character.
 */
public abstract class StringUtils {
    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    /** Replaces every match of regex; null stays null. */
    public static String replaceRegex(String s, String regex, String replacement) {
        return s == null ? null : s.replaceAll(regex, replacement);
    }

    /** Replaces every match of regex; null stays null. */
    public static String replace(String s, String regex, String replacement) {
        return replaceRegex(s, regex, replacement);
    }

    /** The text to show for a value: null becomes "". */
    public static String normalize(String s) {
        return s == null ? "" : s;
    }

    public static int codePointLength(String s) {
        return s == null ? 0 : s.codePointCount(0, s.length());
    }

    /** The first max code points of s (all of s when it is shorter). */
    public static String truncateCodePoints(String s, int max) {
        if (s == null || codePointLength(s) <= max) {
            return s;
        }
        return s.substring(0, s.offsetByCodePoints(0, Math.max(max, 0)));
    }

    /** s cut to max code points with "…" in place of the rest. */
    public static String ellipsize(String s, int max) {
        if (s == null || codePointLength(s) <= max) {
            return s;
        }
        return truncateCodePoints(s, max) + "…";
    }

    /** The words of s, split at white space. */
    public static ArrayList<String> splitWords(String s) {
        ArrayList<String> words = new ArrayList<>();
        if (s != null && s.trim().length() > 0) {
            words.addAll(Arrays.asList(s.trim().split("\\s+")));
        }
        return words;
    }

    /** Seconds since the epoch. */
    public static long currentUnixTime() {
        return System.currentTimeMillis() / 1000L;
    }
}
