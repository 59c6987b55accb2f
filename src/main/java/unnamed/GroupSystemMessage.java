/*
 * Builds a group system message either from its stored string or from an action, members and jid.
 * Both constructors go through initialize, which formats the display text once from localized
 * strings and contact names. serialize writes the pipe-separated form that the string constructor
 * reads back.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import com.welsanor.hkbu.R;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Tells that members were invited to a group, or that one left it. Stored as
 * "GroupSystemMessage|ACTION|jid|member,member".
 */
public class GroupSystemMessage extends SystemMessage {

    private GroupExtension.GroupAction action;
    private ArrayList<String> members;
    private String jid;
    private String text;

    public GroupSystemMessage(Context context, String serialized) {
        // The -1 limit keeps trailing empty fields, so "GroupSystemMessage|LEAVE|r@x|" still
        // splits into four parts. parts[1] must be a GroupAction name, or valueOf throws.
        String[] parts = serialized.split("\\|", -1);
        ArrayList<String> stored = new ArrayList<>();
        // An empty member field gives an empty list rather than the [""] that split(",") would
        // return.
        if (parts.length > 3 && parts[3].length() > 0) {
            stored.addAll(Arrays.asList(parts[3].split(",")));
        }
        initialize(context, GroupExtension.GroupAction.valueOf(parts[1]), stored, parts[2]);
    }

    public GroupSystemMessage(Context context, GroupExtension.GroupAction action, ArrayList<String> members, String jid) {
        initialize(context, action, members == null ? new ArrayList<String>() : members, jid);
    }

    private void initialize(Context context, GroupExtension.GroupAction action, ArrayList<String> members, String jid) {
        this.action = action;
        this.members = members;
        this.jid = jid;
        // Only INVITE lists the members; any other action is formatted as a leave that names just
        // the jid.
        if (action == GroupExtension.GroupAction.INVITE) {
            ArrayList<String> names = new ArrayList<>();
            for (String member : members) {
                names.add(TextFormatter.getContactName(member));
            }
            text = String.format(context.getString(R.string.system_message_group_invite),
                    TextFormatter.getContactName(jid), TextUtils.join(", ", names));
        } else {
            text = String.format(context.getString(R.string.system_message_group_leave), TextFormatter.getContactName(jid));
        }
    }

    @Override
    public String getDisplayText() {
        return text;
    }

    @Override
    public String serialize() {
        // The round trip holds only for a jid and members that contain no '|' and no ','.
        return "GroupSystemMessage|" + action.name() + "|" + jid + "|" + TextUtils.join(",", members);
    }
}
