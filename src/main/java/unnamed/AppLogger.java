/*
 * Forwards an error message and its tag straight to FileLog.error.
 */
package unnamed;

/**
 * Error log of the backend calls.
 */
public class AppLogger {

    public static void error(String tag, String message) {
        FileLog.error(tag, message);
    }
}
