/*
 * System chat message reporting a hotline agent's state, built from a serialized string, an enum
 * value or a numeric flag. serialize writes the form HotlineStatus.STATE@local, and the string
 * constructor reads that form back, rebuilding the agent JID with the configured domain.
 * getDisplayText fills the state's string resource with the agent id.
 */
package unnamed;

import android.util.Log;

import com.welsanor.hkbu.R;

import org.linphone.HKBUService;

public class HotlineStatusMessage extends SystemMessage {
    @Override
    public String getDisplayText() {
        int res = -1;
        // An unknown status (unparsed text or a flag outside 0 to 3) has no line to show.
        if (status == null) {
            return "";
        }
        switch (status) {
            case IDLE:
                res = R.string.hotline_idle;
                break;
            case NEGOTIATING:
                res = R.string.hotline_negotiating;
                break;
            case HANDLING:
                res = R.string.hotline_handling;
                break;
            case CLOSED:
                res = R.string.hotline_closed;
                break;
        }
        // Every enum value picks a resource above, so res is never -1 here; the agent id fills the
        // format's placeholder.
        return String.format(HKBUService.getStringResource(res), agentId);
    }

    @Override
    public String serialize() {
        // E.g. HANDLING for agent a@d gives HotlineStatus.HANDLING@ followed by what
        // JidUtils.getLocalPart returns for a@d; the string constructor adds the domain back.
        return "HotlineStatus." + status + "@" + JidUtils.getLocalPart(agentId);
    }

    String agentId;
    HotlineExtension.HotlineStatus status;

    /**
     * E.g. HotlineStatus.HANDLING@a splits at @ into the state part and a; the text after the
     * first dot, HANDLING, goes to parseStatus. Malformed input is logged and leaves the fields
     * null, so getDisplayText then gives an empty string.
     */
    public HotlineStatusMessage(String message) {

        try {
            Log.e("HotlineSystemMessage", "message is " + message);
            String[] splitString = message.split("@");
            this.agentId = splitString[1] + "@" + HKBUService.getInstance().userData.settings.domain;
            String status = splitString[0].split("\\.")[1];
            this.status = HotlineExtension.parseStatus(status);
            Log.e("HotlineSystemMessage", "agent is " + this.agentId + " status is " + this.status);
        } catch (Throwable e) {
            Log.e("HotlineSystemMessage", "message is " + message, e);
        }
    }
    public HotlineStatusMessage(String agent, HotlineExtension.HotlineStatus status) {

            Log.e("HotlineSystemMessage", "agent is " + agent + " status is " + status);
            this.agentId = agent;
            this.status = status;
    }
    /**
     * Flags 0 to 3 map to IDLE, NEGOTIATING, HANDLING and CLOSED in that order; any other flag
     * leaves status null.
     */
    public HotlineStatusMessage(String fromBareJID, int flag) {

        this.agentId = fromBareJID;
        Log.e("HotlineSystemMessage", "fromBareJID is " + agentId);
        Log.e("HotlineSystemMessage", "flag is " + flag);
        switch (flag) {
            case 0:
                status = HotlineExtension.HotlineStatus.IDLE;
                break;
            case 1:
                status = HotlineExtension.HotlineStatus.NEGOTIATING;
                break;
            case 2:
                status = HotlineExtension.HotlineStatus.HANDLING;
                break;
            case 3:
                status = HotlineExtension.HotlineStatus.CLOSED;
                break;
        }

        Log.e("HotlineSystemMessage", "agent is " + agentId + " status is " + status);
    }
}
