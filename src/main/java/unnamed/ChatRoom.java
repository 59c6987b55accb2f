/*
 * Holds the state of one group chat room, including its name, nickname, owner, participants,
 * unread count, avatar, last message and the MultiUserChat handle; removeParticipant edits the
 * participant list in place.
 */
package unnamed;

import android.graphics.Bitmap;

import java.util.ArrayList;

import org.jivesoftware.smackx.muc.MultiUserChat;

public class ChatRoom implements Conversation {
    public String roomName;
    public String nickname;
    VCardContact owner;
    public ArrayList<VCardContact> participants;
    public int unreadCount;
    public int groupType;
    public Bitmap avatar;
    public MessageItem lastMessage;
    public MultiUserChat chat;
    public String roomId;

	/**
	 * Removes only the first participant whose vCard Jabber ID equals jid, then stops. Nothing
	 * happens for an empty list or when no one matches. Entries that are null or have no vCard are
	 * skipped.
	 */
	public void removeParticipant(String jid) {
		if (ValueChecks.isListEmpty(this.participants)) return;
		for (int i = 0; i < this.participants.size(); i++) {
				VCardContact person = this.participants.get(i);
				if (person == null || person.vcard == null) continue;
				if (person.vcard.getJabberId().equals(jid)) {
					this.participants.remove(i);
					break;
				}
		}
	}
}
