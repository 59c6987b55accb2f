// Stand-in for the SIP engine's (mediastreamer2) org.linphone.mediastream.Log logger.
package org.linphone.mediastream;

/** Joins its arguments into one line and writes it to the Android log under the tag "Linphone". */
public final class Log {

    private static final String TAG = "Linphone";

    private Log() {
    }

    private static String join(Object... objects) {
        StringBuilder sb = new StringBuilder();
        for (Object o : objects) {
            sb.append(o);
        }
        return sb.toString();
    }

    public static void d(Object... objects) {
        android.util.Log.d(TAG, join(objects));
    }

    public static void i(Object... objects) {
        android.util.Log.i(TAG, join(objects));
    }

    public static void w(Object... objects) {
        android.util.Log.w(TAG, join(objects));
    }

    public static void e(Object... objects) {
        android.util.Log.e(TAG, join(objects));
    }
}
