package unnamed;

import android.util.Log;

public class ScreenSharingMessage extends SystemMessage {
    ScreenSharingStates.SharingState state;
    String jid;

    public ScreenSharingMessage(String text) {
        try {
            Log.e("ScreenSharingSystemMessage", "message is " + text);
            // Expects the serialize format "ScreenSharingSystemMessage@jid:state". For example,
            // "...@abc:accepted" gives jid "abc" and state Accepted, and "...@bob@host:accepted"
            // gives jid "bob@host". Malformed text leaves both fields null.
            String jidAndState = text.substring(text.indexOf("@") + 1);
            this.jid = jidAndState.substring(0, jidAndState.lastIndexOf(":"));
            this.state = ScreenSharingStates.parseState(jidAndState.substring(jidAndState.lastIndexOf(":") + 1));
        } catch (Throwable e) {
            Log.e("ScreenSharingSystemMessage", "message is " + text, e);
        }

    }

    public ScreenSharingMessage(String jid, ScreenSharingStates.SharingState state) {
        this.jid = jid;
        this.state = state;
    }

    @Override
    public String getDisplayText() {
        // A null state prints as "Screen sharing: null".
        return "Screen sharing: " + state;
    }

    @Override
    public String serialize() {
        return "ScreenSharingSystemMessage@" + jid + ":" + state;
    }
}
