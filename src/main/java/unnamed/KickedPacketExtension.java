/*
 * Smack extension that tells a user which room they were removed from. It writes the room jid as
 * the text of a kicked element in the app namespace. KickMucTask sends it in a direct message to
 * each removed occupant.
 */
package unnamed;

import org.jivesoftware.smack.packet.PacketExtension;

public class KickedPacketExtension implements PacketExtension {

    private String roomJid;



    @Override
    public CharSequence toXML() {
        return buildXml();

    }

    @Override
    public String getNamespace() {
        return "http://www.welsanor.com/im";
    }

    public String getRoomJid() {
        return roomJid;
    }


    public KickedPacketExtension(String roomJid) {
        this.roomJid = roomJid;
    }

    @Override
    public String getElementName() {
        return "kicked";
    }


    public String buildXml() {


        StringBuilder buf = new StringBuilder();
        buf.append("<").append(getElementName()).append(" xmlns = '").append(getNamespace()).append("'>");
        // The room jid is appended as it is, with a null jid giving the text "null".
        buf.append(roomJid);

        buf.append("</").append(getElementName()).append(">");
        return buf.toString();
    }
}
