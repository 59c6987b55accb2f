/*
 * Forwards each call unchanged to android.util.Log at a fixed level: debug, verbose, info for log,
 * and error, with errorWithException adding the throwable's stack trace.
 */
package unnamed;

import android.util.Log;

/**
 * Static log calls over android.util.Log.
 */
public class FileLog {

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void verbose(String tag, String message) {
        Log.v(tag, message);
    }

    public static void log(String tag, String message) {
        Log.i(tag, message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }

    public static void errorWithException(String tag, String message, Throwable t) {
        Log.e(tag, message, t);
    }
}
