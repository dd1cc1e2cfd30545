/*
 * Static logging helpers over android.util.Log and Firebase Crashlytics, driven by one global
 * switch. init picks debug or release mode from DebugFlags and derives the tags from the bundle's
 * LogTag entry. Until init runs, every tag is empty and debug output is off. Most methods check
 * debugEnabled first, and many find their caller's frame in the current thread's stack trace. The
 * Crashlytics methods and the error methods ignore the switch, and several overloads just forward
 * to another entry point.
 */
package app.util;

import android.content.Context;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ResourceBundle;

public abstract class LogUtil2 {
    /**
     * Set only by init and false until then; it gates most methods and makes error choose debugTag
     * over tag.
     */
    public static boolean debugEnabled;
    /** Same as debugEnabled (set together by init). */
    public static boolean isDebug;
    /**
     * Loaded when the class initializes; ResourceBundle.getBundle throws MissingResourceException
     * if the bundle is absent, which fails class initialization.
     */
    public static ResourceBundle resources = ResourceBundle.getBundle("jp.telbevo.reader.resources.resources");
    /**
     * Release-mode tag, filled by init only when debug mode is off; logTd prefers it to its
     * argument whenever it is non-empty.
     */
    public static String tag = "";
    /**
     * Debug-mode tag, the bundle's LogTag plus "Debug", used by debug, debugFormat, infoFormat and
     * error.
     */
    public static String debugTag = "";
    /**
     * Read by init and logCalled; this class never assigns it, so both skip their investigate
     * branch while it keeps its default of false.
     */
    public static boolean investigateEnabled = false;
    public static String investigateTag = "";

    public static void logForced(String msg) {
        StackTraceElement[] stackTraceEle = Thread.currentThread().getStackTrace();
        // On Android, element 0 of Thread.getStackTrace is the VM's frame and 1 is getStackTrace
        // itself, so element 3 is the method that called this logger; the prefix reads like
        // "Foo.java(42) bar".
        String logPostfixStr = stackTraceEle[3].getFileName() + "(" + stackTraceEle[3].getLineNumber() + ") " + stackTraceEle[3].getMethodName();
        resources.getString("LogTag");
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(logPostfixStr);
        stringBuilder.append(":");
        stringBuilder.append(msg);
    }

    /**
     * Skipped when ServerConfig reports release mode, and any exception, including one from
     * ServerConfig, is swallowed so the call never throws.
     */
    public static void logTd(String tag, String msg) {
        try {
            if (!ServerConfig.getInstance().isReleaseMode()) {
                String logPostfixStr = Thread.currentThread().getStackTrace()[3].getFileName() + "(" + Thread.currentThread().getStackTrace()[3].getLineNumber() + ") " + Thread.currentThread().getStackTrace()[3].getMethodName();
                // A non-empty global tag set by init overrides the caller's tag.
                String localTag = !LogUtil2.tag.equals("") ? LogUtil2.tag : tag;
                StringBuilder tagBuilder = new StringBuilder();
                tagBuilder.append("LogUtil.td ");
                tagBuilder.append(localTag);
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append(logPostfixStr);
                stringBuilder.append(":");
                stringBuilder.append(msg);
            }
        } catch (Exception e) {
        }
    }

    /**
     * The stack walk happens only when debugEnabled is set.
     */
    public static void logDebug(String msg) {
        if (debugEnabled) {
            String logPostfixStr = Thread.currentThread().getStackTrace()[3].getFileName() + "(" + Thread.currentThread().getStackTrace()[3].getLineNumber() + ") " + Thread.currentThread().getStackTrace()[3].getMethodName();
            resources.getString("LogTag");
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(logPostfixStr);
            stringBuilder.append(":");
            stringBuilder.append(msg);
        }
    }

    /**
     * msg is a Formatter pattern; because formatting sits inside the debugEnabled check, a bad
     * pattern throws IllegalFormatException only in debug mode.
     */
    public static void debugFormat(String msg, Object... objects) {
        if (debugEnabled) {
            Log.d(debugTag, String.format(msg, objects));
        }
    }

    public static void infoFormat(String msg, Object... objects) {
        if (debugEnabled) {
            Log.i(debugTag, String.format(msg, objects));
        }
    }

    public static void logNotice(String tag, String msg) {
        if (debugEnabled) {
            String logPostfixStr = Thread.currentThread().getStackTrace()[3].getFileName() + "(" + Thread.currentThread().getStackTrace()[3].getLineNumber() + ") " + Thread.currentThread().getStackTrace()[3].getMethodName();
            LogUtil2.tag.equals("");
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(logPostfixStr);
            stringBuilder.append(":");
            stringBuilder.append(msg);
        }
    }

    public static void logInfo(String tag, String msg) {
        if (debugEnabled) {
            String logPostfixStr = Thread.currentThread().getStackTrace()[3].getFileName() + "(" + Thread.currentThread().getStackTrace()[3].getLineNumber() + ") " + Thread.currentThread().getStackTrace()[3].getMethodName();
            LogUtil2.tag.equals("");
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(logPostfixStr);
            stringBuilder.append(":");
            stringBuilder.append(msg);
        }
    }

    public static void logTrace(String tag, String msg) {
        if (debugEnabled) {
            String logPostfixStr = Thread.currentThread().getStackTrace()[3].getFileName() + "(" + Thread.currentThread().getStackTrace()[3].getLineNumber() + ") " + Thread.currentThread().getStackTrace()[3].getMethodName();
            LogUtil2.tag.equals("");
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(logPostfixStr);
            stringBuilder.append(":");
            stringBuilder.append(msg);
        }
    }

    public static void logWarning(String tag, String msg, Throwable tr) {
        if (debugEnabled) {
            String logPostfixStr = Thread.currentThread().getStackTrace()[3].getFileName() + "(" + Thread.currentThread().getStackTrace()[3].getLineNumber() + ") " + Thread.currentThread().getStackTrace()[3].getMethodName();
            LogUtil2.tag.equals("");
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(logPostfixStr);
            stringBuilder.append(":");
            stringBuilder.append(msg);
        }
    }

    public static void logVerbose(String tag, String msg) {
        if (debugEnabled) {
            String logPostfixStr = Thread.currentThread().getStackTrace()[3].getFileName() + "(" + Thread.currentThread().getStackTrace()[3].getLineNumber() + ") " + Thread.currentThread().getStackTrace()[3].getMethodName();
            LogUtil2.tag.equals("");
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(logPostfixStr);
            stringBuilder.append(":");
            stringBuilder.append(msg);
        }
    }

    public static void logMessage(String tag, String msg) {
        if (debugEnabled) {
            String logPostfixStr = Thread.currentThread().getStackTrace()[3].getFileName() + "(" + Thread.currentThread().getStackTrace()[3].getLineNumber() + ") " + Thread.currentThread().getStackTrace()[3].getMethodName();
            LogUtil2.tag.equals("");
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(logPostfixStr);
            stringBuilder.append(":");
            stringBuilder.append(msg);
        }
    }

    /**
     * Ignores debugEnabled and always sends one Crashlytics breadcrumb; with e null the message
     * part is empty, giving e.g. Error() ["file":Foo.java, "line":42, "method":bar].
     */
    public static void logException(Exception e) {
        String fileName = Thread.currentThread().getStackTrace()[3].getFileName();
        int lineNumber = Thread.currentThread().getStackTrace()[3].getLineNumber();
        String methodName = Thread.currentThread().getStackTrace()[3].getMethodName();
        String message = "";
        if (e != null) {
            message = e.toString();
            resources.getString("LogTag");
            StringWriter w = new StringWriter();
            // Printing into a StringWriter captures the whole trace, causes included, as text.
            e.printStackTrace(new PrintWriter(w));
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(fileName + "(" + lineNumber + ") " + methodName);
            stringBuilder.append(":");
            stringBuilder.append(w.toString());
        }
        String logMsg = "Error(" + message + ") [\"file\":" + fileName + ", \"line\":" + lineNumber + ", \"method\":" + methodName + "]";
        FirebaseCrashlytics.getInstance().log(logMsg);
    }

    /**
     * e(Exception) and printStackTrace forward here, so element 3 then names those wrappers rather
     * than their callers.
     */
    public static void logExceptionDetail(Exception e) {
        if (debugEnabled) {
            String logPostfixStr = Thread.currentThread().getStackTrace()[3].getFileName() + "(" + Thread.currentThread().getStackTrace()[3].getLineNumber() + ") " + Thread.currentThread().getStackTrace()[3].getMethodName();
            if (e != null) {
                StringWriter w = new StringWriter();
                e.printStackTrace(new PrintWriter(w));
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append(logPostfixStr);
                stringBuilder.append(":");
                stringBuilder.append(w.toString());
            }
            return;
        }
        if (e != null) {
            e.getMessage();
        }
    }

    /**
     * Takes an Error such as OutOfMemoryError and, unlike the tagged variants, does not check
     * debugEnabled.
     */
    public static void logError(Error err) {
        String logPostfixStr = Thread.currentThread().getStackTrace()[3].getFileName() + "(" + Thread.currentThread().getStackTrace()[3].getLineNumber() + ") " + Thread.currentThread().getStackTrace()[3].getMethodName();
        if (err != null) {
            StringWriter w = new StringWriter();
            err.printStackTrace(new PrintWriter(w));
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(logPostfixStr);
            stringBuilder.append(":");
            stringBuilder.append(w.toString());
        }
    }

    public static void logCalled(String msg) {
        if (investigateEnabled) {
            // A new Exception's trace starts at this method, so element 1 is its direct caller;
            // the length check covers a trace without that frame.
            StackTraceElement[] sta = new Exception().getStackTrace();
            if (sta != null && sta.length > 1) {
                StackTraceElement s = sta[1];
                String subClass = "";
                // split takes a regex, hence the escaped dot; app.util.Foo gives Foo, and the text
                // becomes "##Called## Foo#bar#msg".
                String[] splitInvestClassName = s.getClassName().split("\\.");
                if (splitInvestClassName.length > 0) {
                    subClass = splitInvestClassName[splitInvestClassName.length - 1];
                } else {
                    subClass = "Unknown";
                }
                String logPostfixStr = Thread.currentThread().getStackTrace()[3].getFileName() + "(" + Thread.currentThread().getStackTrace()[3].getLineNumber() + ") " + Thread.currentThread().getStackTrace()[3].getMethodName();
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append(logPostfixStr);
                stringBuilder.append(":");
                stringBuilder.append(String.format("##Called## %s#%s#%s", subClass, s.getMethodName(), msg));
            }
        }
    }

    /**
     * Element 4 is one frame above the element 3 used elsewhere, so this names the caller of
     * whoever called it; it returns "" when debug is off.
     */
    public static String currentCallerInfo() {
        if (debugEnabled) {
            StackTraceElement caller = Thread.currentThread().getStackTrace()[4];
            String c = caller.getClassName();
            // lastIndexOf gives -1 for a name without dots, so the +1 keeps the whole name;
            // app.util.Foo in bar at 42 gives "<<Foo#bar:42>> " with a trailing space.
            return "<<" + c.substring(c.lastIndexOf(".") + 1) + "#" + caller.getMethodName() + ":" + caller.getLineNumber() + ">> ";
        }
        return "";
    }

    public static String stackTraceToString(Exception e, int maxLine) {
        StringBuilder sb = new StringBuilder();
        // A null exception or an empty trace gives an empty string.
        if (e == null) {
            return sb.toString();
        }
        StackTraceElement[] elements = e.getStackTrace();
        int MAX_STACK_TRACE_LINECOUNT = 10;
        // No more than 10 frames, whatever maxLine asks for.
        int bigMacro = Math.min(maxLine, MAX_STACK_TRACE_LINECOUNT);
        if (elements.length <= 0) {
            return sb.toString();
        }
        int maxLine2 = Math.min(bigMacro, elements.length);
        // The first frame is appended even when maxLine is zero or negative, so a non-empty trace
        // yields at least one frame.
        sb.append(elements[0].toString());
        for (int i = 1; i < maxLine2; i++) {
            String file = elements[i].getFileName();
            int num = elements[i].getLineNumber();
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("<-");
            // Later frames shrink to file:line after an arrow, e.g. with maxLine 3:
            // Foo.bar(Foo.java:10)<-Foo.java:20<-Bar.java:5; a null file gives Unknown Source and
            // a negative line drops the :line part.
            stringBuilder.append((file == null || num < 0) ? file == null ? "Unknown Source" : file : file + ":" + num);
            sb.append(stringBuilder.toString());
        }
        return sb.toString();
    }

    /**
     * Crashlytics breadcrumb such as [Foo.java(42)bar]msg, with no space before the method name;
     * any exception is swallowed.
     */
    public static void reportToCrashlytics(String msg) {
        try {
            StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
            String shortLogPostfixStr = stackTraceElements[3].getFileName() + "(" + stackTraceElements[3].getLineNumber() + ")" + stackTraceElements[3].getMethodName();
            FirebaseCrashlytics.getInstance().log("[" + shortLogPostfixStr + "]" + msg);
        } catch (Exception e) {
        }
    }

    /**
     * Debug mode fills only debugTag and release mode only tag, so the other keeps its earlier
     * value, "" on a first call.
     */
    public static void init(Context context) {
        if (!DebugFlags.isDebugMode(context)) {
            debugEnabled = false;
            isDebug = false;
            tag = resources.getString("LogTag");
        } else {
            debugEnabled = true;
            isDebug = true;
            debugTag = resources.getString("LogTag") + "Debug";
        }
        // investigateTag is derived only if investigateEnabled was already true when this runs.
        if (investigateEnabled) {
            investigateTag = resources.getString("LogTag") + "Investigate";
        }
    }

    /** A debug message under the caller's tag; written only in debug mode. */
    public static void logTagged(String tag, String msg) {
        if (debugEnabled) {
            // String.valueOf turns a null msg into the text null.
            Log.d(tag, String.valueOf(msg));
        }
    }

    /**
     * logi, logtrace and logWarn match logTagged at info, verbose and warning priority.
     */
    public static void logi(String tag, String msg) {
        if (debugEnabled) {
            Log.i(tag, String.valueOf(msg));
        }
    }

    public static void logtrace(String tag, String msg) {
        if (debugEnabled) {
            Log.v(tag, String.valueOf(msg));
        }
    }

    public static void logWarn(String tag, String msg) {
        if (debugEnabled) {
            Log.w(tag, String.valueOf(msg));
        }
    }

    public static void debug(String msg) {
        if (debugEnabled) {
            Log.d(debugTag, String.valueOf(msg));
        }
    }

    /**
     * Forwards to logTagged, so the same debugEnabled check applies.
     */
    public static void debug(String tag, String msg) {
        logTagged(tag, msg);
    }

    public static void log(String msg) {
        debug(msg);
    }

    /** An error message; written in every mode. */
    public static void error(String msg) {
        Log.e(debugEnabled ? debugTag : tag, String.valueOf(msg));
    }

    /**
     * errorWithTag and e(String, String) write under the caller's tag in every mode.
     */
    public static void errorWithTag(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void e(Exception e) {
        logExceptionDetail(e);
    }

    public static void printStackTrace(Exception e) {
        logExceptionDetail(e);
    }

    /** Same as stackTraceToString. */
    public static String getStackTrace(Exception e, int maxLine) {
        return stackTraceToString(e, maxLine);
    }

    /** A key and value attached to the next crash report. */
    public static void logKeyValue(String key, String value) {
        // String.valueOf turns a null value into the text null.
        FirebaseCrashlytics.getInstance().setCustomKey(key, String.valueOf(value));
    }
    /** Tagged forms of logDebug and logWarning, and untagged logMessage, logInfo and logError. */
    public static void logDebug(String tag, String msg) {
        // The tag is folded into the text as "tag: msg"; the frame logDebug(String) reads at
        // element 3 is then this overload.
        logDebug(tag + ": " + msg);
    }

    public static void logMessage(String msg) {
        // Passes the global tag, which stays empty unless init ran in release mode.
        logMessage(tag, msg);
    }

    public static void logInfo(String msg) {
        logInfo(tag, msg);
    }

    public static void logWarning(String tag, String msg) {
        logWarning(tag, msg, null);
    }

    /**
     * Routes to error, so it ignores debugEnabled.
     */
    public static void logError(String msg) {
        error(msg);
    }
}
