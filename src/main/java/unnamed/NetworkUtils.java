/*
 * Static helpers that read the active network from ConnectivityManager and answer questions about
 * its type, roaming, connection and speed, build a display string for it, and ask before going on
 * over mobile data. Each method looks up the active network afresh, and each treats having no
 * active network as false or as "none".
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells what kind of network the device is on.
 */
public class NetworkUtils {

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when the system offers no connectivity service or no network is active.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isMobile(Context context) {
        NetworkInfo info = activeNetwork(context);
        // Only the type is checked, not whether the network is actually connected.
        return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    public static boolean isRoaming(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isRoaming();
    }

    public static boolean isConnected(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    public static boolean isWifi(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** A mobile network of the 3G generation or later. */
    public static boolean isFastMobile(Context context) {
        NetworkInfo info = activeNetwork(context);
        if (info == null || info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return false;
        }
        // Only these older subtypes count as slow; every other subtype, including unknown ones,
        // counts as fast.
        switch (info.getSubtype()) {
            case android.telephony.TelephonyManager.NETWORK_TYPE_GPRS:
            case android.telephony.TelephonyManager.NETWORK_TYPE_EDGE:
            case android.telephony.TelephonyManager.NETWORK_TYPE_CDMA:
            case android.telephony.TelephonyManager.NETWORK_TYPE_1xRTT:
            case android.telephony.TelephonyManager.NETWORK_TYPE_IDEN:
                return false;
            default:
                return true;
        }
    }

    /** The kind of the active network, for the diagnosis. */
    public static String getConnectionSpeed(Context context) {
        NetworkInfo info = activeNetwork(context);
        if (info == null) {
            return "none";
        }
        // The subtype name is appended after a space only when it is present; a network with a
        // null or empty subtype name gives its type name alone.
        return info.getTypeName() + (info.getSubtypeName() == null || info.getSubtypeName().length() == 0 ? "" : " " + info.getSubtypeName());
    }

    /** Goes on at once off mobile data; on mobile data, asks first. */
    public static void showDataPrompt(Context context, boolean isCall, final Callback callback) {
        // Off mobile data, whether on Wi-Fi or with no network at all, the callback runs at once
        // on the caller's thread.
        if (!isMobile(context)) {
            callback.onConfirm();
            return;
        }
        // The dialog needs a context that can show windows, such as an activity; isCall chooses
        // between the call message and the attachment message.
        new AlertDialog.Builder(context)
                .setMessage(isCall ? com.welsanor.hkbu.R.string.data_prompt_call : com.welsanor.hkbu.R.string.data_prompt_attachment)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only OK runs the callback; Cancel, Back or a tap outside just closes the
                        // dialog, and nothing is called.
                        callback.onConfirm();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public interface Callback {
        void onConfirm();
    }
}
