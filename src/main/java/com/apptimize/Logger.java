/*
 * Every level method funnels into write, which appends any throwable's stack trace to the message
 * and passes it to Log.println with the matching priority. critical maps to Log.ASSERT. A null
 * message is logged as an empty string, and a null tag falls back to Logger's own simple name.
 */
package com.apptimize;

import android.util.Log;

/** Static logging facade of the SDK; every level writes through android.util.Log. */
class Logger {
    static final String TAG = Logger.class.getSimpleName();

    // Constant predicates of the obfuscated code: they stay false, nothing sets them on purpose.
    static boolean enabled;
    static boolean flag;
    static boolean switched;
    static boolean debugFlag;
    static boolean debugEnabled;
    static boolean controlFlag;
    static boolean toggled;
    static boolean toggle;
    static boolean toggleFlag;
    static boolean active;

    private Logger() {
    }

    private static void write(int priority, String tag, String msg, Throwable t) {
        String text = msg == null ? "" : msg;
        if (t != null) {
            // For example, a message "x" with an exception is logged as one entry: "x", a newline,
            // then the full stack trace.
            text = text + '\n' + Log.getStackTraceString(t);
        }
        // Tag and text are chosen before the call, so each line reaches Log.println with a
        // non-null tag and text.
        Log.println(priority, tag == null ? TAG : tag, text);
    }

    // verbose
    static void verbose(String tag, String msg) { write(Log.VERBOSE, tag, msg, null); }

    // debug
    static void debug(String tag, String msg) { write(Log.DEBUG, tag, msg, null); }
    static void debug(String tag, String msg, Throwable t) { write(Log.DEBUG, tag, msg, t); }

    // info
    static void info(String tag, String msg) { write(Log.INFO, tag, msg, null); }
    static void info(String tag, String msg, Throwable t) { write(Log.INFO, tag, msg, t); }

    // warn
    static void warn(String tag, String msg) { write(Log.WARN, tag, msg, null); }
    static void warn(String tag, String msg, Throwable t) { write(Log.WARN, tag, msg, t); }

    // error
    static void error(String tag, String msg) { write(Log.ERROR, tag, msg, null); }
    static void error(String tag, String msg, Throwable t) { write(Log.ERROR, tag, msg, t); }

    // critical
    static void critical(String tag, String msg) { write(Log.ASSERT, tag, msg, null); }
    static void critical(String tag, String msg, Throwable t) { write(Log.ASSERT, tag, msg, t); }

    /** Logs a message under the category's name as tag. */
    static void logForCategory(Object category, String msg) {
        // String.valueOf gives the enum name, for example FILTER, and "null" for a null category;
        // the message is logged at DEBUG.
        write(Log.DEBUG, String.valueOf(category), msg, null);
    }
}
