package unnamed;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Holds the session's rooms, roster, contacts, subscriptions and privacy rules. Every list may be
 * null, and each lookup treats a null or empty list as "not found".
 */
public class ChatState {

    public ArrayList<ChatRoom> rooms;
    public ArrayList<ChatRoom> joinedRooms;
    public FeaturePermissions permissions;
    public AccountSettings settings;
    public ArrayList<GroupInfo> roster;
    public ArrayList<GroupInfo> contacts;
    public ArrayList<HotlineInfo> subscriptions;
    public HashMap<String,VCardContact> occupantsByJid;
    public ArrayList<BlockedContact> privacyRules;
    public ArrayList<GroupInfo> studentHotlines;
    public ArrayList<GroupInfo> agentHotlines;
    public ArrayList<ChatRoom> broadcastLists;
    /**
     * Checks whether current user has given buddy
     * @param hotline Buddy to check.
     */
    public boolean hasBuddy(HotlineExtension hotline) {
        if (ValueChecks.hasItems(contacts)) {
            for (int i = 0; i < contacts.size(); i++) {
                // The contact's jid is compared with the buddy's agentId. Each contact needs
                // a non-null jid, and the first match wins.
                if (contacts.get(i).jid.equals(hotline.agentId)) {
                    return true;
                }

            }

        }

        return false;
    }


    /**
     * Finds room by id
     * @param roomId The room JID
     */
    public ChatRoom findRoom(String roomId) {
        if (ValueChecks.hasItems(rooms)) {
            for (int i = 0; i < rooms.size(); i++) {
                ChatRoom room = rooms.get(i);
                // Null entries are skipped. The comparison is exact and case-sensitive.
                if (room != null && room.roomId.equals(roomId)) {
                    return room;
                }
            }
        }
        return null;
    }

    /**
     * Checks whether current user has given case
     * @param hotline Group to check.
     */
    public boolean hasGroup(HotlineInfo hotline) {
        if (ValueChecks.hasItems(contacts)) {
            for (int i = 0; i < contacts.size(); i++) {
                if (contacts.get(i).jid.equals(hotline.caseId))
                    return true;

            }

        }

        return false;
    }

    /**
     * Checks whether current user has case present in his roster
     * @param hotline Group to check.
     */
    public boolean hasRosterGroup(HotlineInfo hotline) {
        if (ValueChecks.hasItems(roster)) {
            for (int i = 0; i < roster.size(); i++) {
                if (roster.get(i).jid.equals(hotline.caseId))
                    return true;

            }

        }

        return false;
    }

    /**
     * Returns the name of the first group whose jid equals jid. The roster is searched
     * before contacts, so the roster entry wins when a jid is in both. Returns null if neither
     * list has it.
     */
    public String getDisplayName(String jid) {

        if (ValueChecks.hasItems(roster)) {
            for (int i = 0; i < roster.size(); i++) {
                GroupInfo group = roster.get(i);
                if (group.jid.equals(jid))
                    return group.name;
            }

        }

        if (ValueChecks.hasItems(contacts)) {
            for (int i = 0; i < contacts.size(); i++) {
                GroupInfo group = contacts.get(i);
                if (group.jid.equals(jid))
                    return group.name;
            }

        }

        return null;
    }


    /**
     * Checks whether any roster group has an occupant with the given jid
     * @param jid Jabber id of the occupant to look for.
     */
    public boolean hasOccupant(String jid, String groupNick) {
        // Scans the occupants of every roster group. Each group needs a non-null occupants list,
        // and each occupant needs a vcard.
        if (ValueChecks.hasItems(roster)) {
            for (GroupInfo group : roster) {
                for (VCardContact contact : group.occupants) {
                    if(contact.vcard.getJabberId().equals(jid)) {
                        return true;
                    }
                }
            }

        }

        return false;

    }

    /**
     * Uses the same search order as getDisplayName: roster first, then contacts.
     */
    public GroupInfo findContact(String jid) {
        if (ValueChecks.hasItems(roster)) {
            for (int i = 0; i < roster.size(); i++) {
                GroupInfo group = roster.get(i);
                if (group.jid.equals(jid))
                    return group;
            }

        }

        if (ValueChecks.hasItems(contacts)) {
            for (int i = 0; i < contacts.size(); i++) {
                GroupInfo group = contacts.get(i);
                if (group.jid.equals(jid))
                    return group;
            }

        }

        return null;
    }

    /**
     * Checks whether a privacy rule covering IM matches this buddy
     * @param buddy Buddy to check.
     */
    public boolean isImBlocked(String buddy) {

        // True when a rule names this buddy or the server-wide wildcard "*@" + settings.server,
        // and its type is All or IM. For example, with server "host", a rule named "*@host"
        // matches every buddy. Without settings (after clear) only rules naming the buddy match.
        if (ValueChecks.hasItems(this.privacyRules)) {
            for (int i = 0; i < this.privacyRules.size(); i++) {

                BlockedContact rule = this.privacyRules.get(i);
                if (rule.name.equals(buddy) || (settings != null && rule.name.equals("*@" + settings.server))) {
                    if (rule.type == BlockedContact.BlockType.All || rule.type == BlockedContact.BlockType.IM) {
                        return true;
                    }
                }
            }
        }

        return false;

    }

    /**
     * Checks whether a privacy rule covering calls matches this buddy
     * @param buddy Buddy to check.
     */
    public boolean isCallBlocked(String buddy) {
        // Same matching as isImBlocked, but the type must be All or Call.
        if (ValueChecks.hasItems(this.privacyRules)) {
            for (int i = 0; i < this.privacyRules.size(); i++) {

                BlockedContact rule = this.privacyRules.get(i);
                if (rule.name.equals(buddy) || (settings != null && rule.name.equals("*@" + settings.server))) {

                    if (rule.type == BlockedContact.BlockType.All || rule.type == BlockedContact.BlockType.Call) {
                        return true;
                    }
                }
            }
        }

        return false;

    }

    /**
     * Matches the exact name only, so wildcard rules are not considered. A rule of type All
     * matches any requested type.
     */
    public BlockedContact findRule(String buddy, BlockedContact.BlockType type) {
        if (ValueChecks.hasItems(this.privacyRules)) {
            for (int i = 0; i < this.privacyRules.size(); i++) {

                BlockedContact rule = this.privacyRules.get(i);
                if (rule.name.equals(buddy)) {

                    if (rule.type == BlockedContact.BlockType.All || rule.type == type) {
                        return rule;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Compares by name and type, not by identity. Only the first such entry is removed, and
     * nothing happens if none match.
     */
    public void removeRule(BlockedContact rule) {

        if (ValueChecks.hasItems(this.privacyRules)) {
            for (int i = 0; i < this.privacyRules.size(); i++) {

               BlockedContact currRule = this.privacyRules.get(i);
                if(currRule.name.equals(rule.name) && currRule.type == rule.type) {
                    this.privacyRules.remove(i);
                    return;
                }
            }
        }
    }


    /**
     * Clears all state except the privacy rules
     */
    public void clear() {
        // privacyRules survive a clear. Every other field becomes null, so lookups return false or
        // null until the state is filled again.
        rooms = null;
        joinedRooms = null;
        permissions = null;
        settings = null;
        roster = null;
        contacts = null;
        subscriptions = null;
        occupantsByJid = null;

    }

    /**
     * The hotline with this JID among the user's student hotlines, then agent hotlines, or null.
     */
    public GroupInfo getHotline(String hotlineId) {
        for (ArrayList<GroupInfo> list : new ArrayList[] { studentHotlines, agentHotlines }) {
            if (ValueChecks.hasItems(list) && hotlineId != null) {
                for (GroupInfo hotline : list) {
                    if (hotlineId.equals(hotline.jid)) {
                        return hotline;
                    }
                }
            }
        }
        return null;
    }

    /** The hotline's display name; its JID when the user has no such hotline. */
    public String getHotlineName(String hotlineId) {
        GroupInfo hotline = getHotline(hotlineId);
        return hotline != null && hotline.name != null ? hotline.name : hotlineId;
    }
}
