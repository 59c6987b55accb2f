/*
 * Holds a group action, its member or room jids, an optional message id and a time, and writes
 * them as a <group> child element in the IM namespace through toXML. The shorter constructors fill
 * the message id with "" and the time with the current clock. The room-jid constructors make a
 * one-element member list holding that jid.
 */
package unnamed;

import java.util.ArrayList;

import org.jivesoftware.smack.packet.PacketExtension;

/**
 * A group invite or leave notice: the member (or room) jids, an optional message id and the time.
 */
public class GroupExtension implements PacketExtension {

    ArrayList<String> members;
    GroupAction action;
    String msgId;
    long time;

    public GroupExtension(GroupAction action, ArrayList<String> members, String msgId, long time) {
        this.action = action;
        this.members = members;
        this.msgId = msgId;
        this.time = time;
    }

    public GroupExtension(GroupAction action, ArrayList<String> members) {
        this(action, members, "", System.currentTimeMillis());
    }

    public GroupExtension(GroupAction action, String roomJid, String msgId) {
        // A fresh list, so the room jid is the only member.
        this(action, new ArrayList<String>(), msgId, System.currentTimeMillis());
        members.add(roomJid);
    }

    public GroupExtension(GroupAction action, String roomJid) {
        this(action, roomJid, "");
    }

    public GroupAction getAction() {
        return action;
    }

    public ArrayList<String> getMembers() {
        return members;
    }

    public String getMessageId() {
        return msgId;
    }

    @Override
    public String getElementName() {
        return "group";
    }

    @Override
    public String getNamespace() {
        return "http://www.welsanor.com/im";
    }

    @Override
    public CharSequence toXML() {
        StringBuilder buf = new StringBuilder();
        // Example: INVITE, members [a@x], time 5, no message id gives <group xmlns = '...'
        // action='invite' time='5'><jid>a@x</jid></group>. Jids and the message id go through
        // StringEncoder.escape; the action is the lower-cased enum text and the time a plain
        // number.
        buf.append("<").append(getElementName()).append(" xmlns = '").append(getNamespace()).append("'")
                .append(" action='").append(action.toString().toLowerCase()).append("' time='").append(time).append("'>");
        for (String jid : members) {
            buf.append("<jid>").append(StringEncoder.escape(jid)).append("</jid>");
        }
        // A null or empty message id leaves out the msgId element, so the "" set by the shorter
        // constructors never appears in the XML.
        if (msgId != null && msgId.length() > 0) {
            buf.append("<msgId>").append(StringEncoder.escape(msgId)).append("</msgId>");
        }
        buf.append("</").append(getElementName()).append(">");
        return buf.toString();
    }

    public enum GroupAction {
        INVITE,
        LEAVE
    }
}
