/*
 * Wraps a call state as a system message that can be turned into display text or into a dotted
 * string, and rebuilt from that string.
 */
package unnamed;

import android.content.Context;

import com.welsanor.hkbu.R;

import org.linphone.HKBUService;

public class CallActionExtension extends SystemMessage {

    public CallPacketExtension.CallState state;

    public CallActionExtension() {
    }

    public CallActionExtension(String withSerialized) {
        // Text without a dot, or whose last dot is its first character, leaves state null.
        // Otherwise the part after the last dot is parsed ignoring case, so
        // "CallExtension.CallAction.ANSWERED" from serialize gives ANSWERED.
        if (withSerialized == null || withSerialized.lastIndexOf(".") <= 0) {
            return;
        }

        int startPos = withSerialized.lastIndexOf(".") + 1;

        state = CallPacketExtension.parseState(withSerialized.substring(startPos));
    }

    public CallActionExtension(CallPacketExtension.CallState state) {
        this.state = state;
    }

    @Override
    public String getDisplayText() {
        return state == null ? null : describeState(HKBUService.getInstance(), state);
    }

    @Override
    public String serialize() {
        return state != null ? "CallExtension.CallAction." + state.toString() : null;
    }

    public String describeState(Context context, CallPacketExtension.CallState state) {

        // Each of the seven states maps to one of four strings; the last branch, reached only for
        // a null argument, falls back to this object's own display text.
        return state == CallPacketExtension.CallState.DIALING || state == CallPacketExtension.CallState.INITIATING ? context.getString(R.string.incoming_call_received) : state == CallPacketExtension.CallState.ANSWERED || state == CallPacketExtension.CallState.CONFERENCING ? context.getString(R.string.call_answered) : state == CallPacketExtension.CallState.REJECTED || state == CallPacketExtension.CallState.LEAVING ? context.getString(R.string.call_rejected) : state == CallPacketExtension.CallState.CANCELED ? context.getString(R.string.call_canceled) : getDisplayText();
    }
}
