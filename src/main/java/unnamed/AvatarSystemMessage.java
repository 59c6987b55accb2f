/*
 * A system message whose text is built once, from a string resource and the member's display name.
 * serialize writes the prefixed JID, and the constructor strips that prefix when reading it back.
 */
package unnamed;

import android.content.Context;

import com.welsanor.hkbu.R;

/**
 * Tells that a member changed their avatar; stored as "AvatarSystemMessage." and the member's JID.
 */
public class AvatarSystemMessage extends SystemMessage {

    private static final String PREFIX = "AvatarSystemMessage.";

    private String jid;
    private String text;

    /**
     * @param jidOrSerialized the member's JID, or the stored form
     * @param live true when built from a live packet rather than read back
     */
    public AvatarSystemMessage(Context context, String jidOrSerialized, boolean live) {
        // Read-back text loses its prefix, so "AvatarSystemMessage.a@b" gives a@b. A live JID is
        // always kept whole, even if it starts with the prefix.
        jid = !live && jidOrSerialized.startsWith(PREFIX) ? jidOrSerialized.substring(PREFIX.length()) : jidOrSerialized;
        // The text is fixed here, with the contact's name as it resolves at construction time.
        text = String.format(context.getString(R.string.system_message_avatar_changed), TextFormatter.getContactName(jid));
    }

    @Override
    public String getDisplayText() {
        return text;
    }

    @Override
    public String serialize() {
        return PREFIX + jid;
    }
}
