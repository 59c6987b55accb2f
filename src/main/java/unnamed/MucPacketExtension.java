/*
 * Smack extension that carries a room join or leave event. It writes a muc element in the app
 * namespace with a lowercased action attribute, a jid child and an optional msgId child.
 * LeaveMucTask sends it, and IncomingMessageListener reads it.
 */
package unnamed;

import org.jivesoftware.smack.packet.PacketExtension;

public class MucPacketExtension implements PacketExtension {

    String jid;
    Action action;
    String msgId;

    @Override
    public String getElementName() {
        return "muc";
    }

    @Override
    public String getNamespace() {
        return "http://www.welsanor.com/im";
    }

    @Override
    public CharSequence toXML() {
        return buildXml();
    }

    public String buildXml() {
        String bareTag = "<jid>" + jid + "</jid>";
        String xmlMsgId = "";
        // msgId must not be null. An empty msgId leaves out the msgId element.
        if(msgId.length() > 0) {
            xmlMsgId = "<msgId>" + msgId + "</msgId>";
        }

        StringBuilder buf = new StringBuilder();
        // For LEAVE, room r@conf and an empty msgId, the output is a muc element with action
        // 'leave', wrapping a jid element that holds r@conf. A null action writes the text null.
        buf.append("<").append(getElementName()).append(" xmlns = '").append(getNamespace()).append("'").append(" action= '").append(action == null ? null: action.toString().toLowerCase()).append("'>");
        buf.append(bareTag).append(xmlMsgId);

        buf.append("</").append(getElementName()).append(">");
        return buf.toString();
    }

    public MucPacketExtension(Action action, String jid, String msgId) {
        this.action = action;
        this.jid = jid;
        this.msgId = msgId;
    }

    public enum Action {
        JOIN,
        LEAVE
    }


}
