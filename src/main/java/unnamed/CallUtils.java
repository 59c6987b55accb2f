/*
 * Stateless static helpers for the call screens: lists of the core's current calls, string checks
 * on SIP addresses, a network-quality test and a dp-to-pixel conversion.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;

/**
 * Helpers around calls: the core's calls by state, SIP address parts, and whether the network
 * carries a call well.
 */
public class CallUtils {

    private CallUtils() {
    }

    public static List<LinphoneCall> getLinphoneCalls(LinphoneCore lc) {
        // Copies the core's array into a new ArrayList, so callers may add or remove entries
        // without touching the core.
        return new ArrayList<>(Arrays.asList(lc.getCalls()));
    }

    public static List<LinphoneCall> getCallsInState(LinphoneCore lc, Collection<LinphoneCall.State> states) {
        List<LinphoneCall> found = new ArrayList<>();
        for (LinphoneCall call : lc.getCalls()) {
            // Membership is checked per call, so an empty collection of states gives an empty
            // list.
            if (states.contains(call.getState())) {
                found.add(call);
            }
        }
        return found;
    }

    /** Whether the text is a SIP address ("sip:user@host" or "user@host"), not a plain number. */
    public static boolean isSipAddress(String address) {
        if (address == null) {
            return false;
        }
        String rest = address.startsWith("sip:") ? address.substring(4) : address;
        int at = rest.indexOf('@');
        // After dropping a leading "sip:", the "@" must have text on both sides: "user@host"
        // passes, while "@host", "user@" and "12345" fail.
        return at > 0 && at < rest.length() - 1;
    }

    /** The user part of a SIP address: "sip:1234@host" gives "1234"; a plain number stays as it is. */
    public static String getUsername(String sipUri) {
        if (sipUri == null) {
            return "";
        }
        String rest = sipUri.startsWith("sip:") ? sipUri.substring(4) : sipUri;
        int at = rest.indexOf('@');
        // Without an "@" the whole text is returned, minus any "sip:" prefix.
        return at >= 0 ? rest.substring(0, at) : rest;
    }

    /** Wi-Fi or a fast mobile network: good enough for a call without the low-bandwidth mode. */
    public static boolean isHighBandwidthConnection(Context context) {
        return NetworkUtils.isWifi(context) || NetworkUtils.isFastMobile(context);
    }

    public static int dpToPx(Resources resources, int dp) {
        // applyDimension multiplies by the display density and the cast truncates: 3 dp at density
        // 1.75 gives 5.25, so 5 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
    }
}
