package unnamed;

import android.content.Context;

import com.welsanor.hkbu.R;

import org.linphone.HKBUService;

/**
 * System message for a group-chat membership change, rendered from its action and the affected
 * jid, and stored via serialize() as "MucSystemMessage.<action>.<jid>".
 */
public class MucSystemMessage extends SystemMessage {
    public enum MucAction {
        Kick, Leave, Join;

        /**
         * Matching ignores case, so "kick" and "KICK" both give Kick. Any other string returns
         * null, and a null argument throws NullPointerException.
         */
        public static MucAction fromString(String action) {
            if (action.equalsIgnoreCase("Kick")) return Kick;
            if (action.equalsIgnoreCase("Leave")) return Leave;
            if (action.equalsIgnoreCase("Join")) return Join;
            return null;
        }
    }

    private String text;
    private MucAction action;
    private String jid;

    private void initialize(Context context, MucAction action, String jid) {
        this.action = action;
        this.jid = jid;
        // The full jid is compared with the current user's jid. A match picks the "myself" text,
        // otherwise the short contact name is put into the "others" text.
        boolean fromMe = jid.equals(HKBUService.getBareJid());
        String shortJid = TextFormatter.getContactName(jid);

        switch (this.action) {
            case Leave:
                this.text = (fromMe ? context.getString(R.string.system_message_muc_leave_myself) : String.format(context.getString(R.string.system_message_muc_leave_others), shortJid));
                break;
            case Join:
                this.text = (fromMe ? context.getString(R.string.system_message_muc_join_myself) : String.format(context.getString(R.string.system_message_muc_join_others), shortJid));
                break;
            case Kick:
                this.text = (fromMe ? context.getString(R.string.system_message_kick_myself) : String.format(context.getString(R.string.system_message_kick_others), shortJid));
                break;
        }
    }

    // Parses the form written by serialize(): "MucSystemMessage.<action>.<jid>"
    public MucSystemMessage(Context context, String serialized) {
        // A jid can contain dots, so everything after the action part is joined back together. For
        // example, "MucSystemMessage.Join.a.b.c" gives Join and "a.b.c". The input needs at least
        // two dots.
        String[] parts = serialized.split("\\.");
        MucAction action = MucAction.fromString(parts[1]);
        String[] newArray = new String[parts.length - 2];
        System.arraycopy(parts, 2, newArray, 0, newArray.length);
        String jid = android.text.TextUtils.join(".", newArray);

        initialize(context, action, jid);
    }

    public MucSystemMessage(Context context, MucAction action, String jid) {
        initialize(context, action, jid);
    }

    @Override
    public String getDisplayText() {
        return text;
    }

    @Override
    public String serialize() {
        // Each case writes the prefix and action name that the String constructor splits apart
        // again.
        switch (this.action) {
            case Leave:
                return "MucSystemMessage.Leave." + jid;
            case Join:
                return "MucSystemMessage.Join." + jid;
            case Kick:
                return "MucSystemMessage.Kick." + jid;
        }
        return "MucSystemMessage";
    }
}
