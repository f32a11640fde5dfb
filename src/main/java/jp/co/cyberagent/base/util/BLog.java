/*
 * Every method checks sLoggable before doing anything, so nothing is formatted or written while
 * logging is off. The format-style methods share message().
 */
package jp.co.cyberagent.base.util;

import android.util.Log;

/**
 * Log wrapper that writes to android.util.Log only while loggable. The message is formatted only
 * when arguments are given, so text holding '%' passes through as it is.
 */
public final class BLog {
    /**
     * Volatile so a setLoggable call on one thread is seen by the others. It starts false, so
     * nothing is logged until it is enabled.
     */
    private static volatile boolean sLoggable;

    private BLog() {
        //no instantiation.
    }

    public static void setLoggable(boolean loggable) {
        sLoggable = loggable;
    }

    private static String message(String format, Object... args) {
        // For example, d(tag, "50%") logs "50%" unchanged, while d(tag, "%d%%", 50) is formatted
        // to "50%".
        return args == null || args.length == 0 ? format : String.format(format, args);
    }

    public static void v(String tag, String format, Object... args) {
        if (sLoggable) {
            Log.v(tag, message(format, args));
        }
    }

    public static void d(String tag, String format, Object... args) {
        if (sLoggable) {
            Log.d(tag, message(format, args));
        }
    }

    /**
     * Takes the text as it is; it is never formatted.
     */
    public static void i(String tag, String message) {
        if (sLoggable) {
            Log.i(tag, message);
        }
    }

    public static void w(String tag, String format, Object... args) {
        if (sLoggable) {
            Log.w(tag, message(format, args));
        }
    }

    public static void e(String tag, String format, Object... args) {
        if (sLoggable) {
            Log.e(tag, message(format, args));
        }
    }

    public static void v(String tag, Throwable t) {
        if (sLoggable) {
            Log.v(tag, t.getMessage(), t);
        }
    }

    public static void d(String tag, Throwable t) {
        if (sLoggable) {
            Log.d(tag, t.getMessage(), t);
        }
    }

    public static void w(String tag, Throwable t) {
        if (sLoggable) {
            // Logs the throwable with no message of its own, unlike the other Throwable overloads,
            // which pass t.getMessage().
            Log.w(tag, t);
        }
    }

    public static void e(String tag, Throwable t) {
        if (sLoggable) {
            Log.e(tag, t.getMessage(), t);
        }
    }
}
