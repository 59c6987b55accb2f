/*
 * Smack extension that carries the jid of a kicked occupant as the text of a kick element in the
 * app namespace. KickMucTask sends it to the room, and IncomingMessageListener recognises it.
 */
package unnamed;

import org.jivesoftware.smack.packet.PacketExtension;

public class KickPacketExtension implements PacketExtension {
    String jid;

    @Override
    public String getElementName() {
        return "kick";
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


        StringBuilder buf = new StringBuilder();
        // For jid "a@host" the result is the kick element with that namespace, wrapping the text
        // a@host.
        buf.append("<").append(getElementName()).append(" xmlns = '").append(getNamespace()).append("'>");
        buf.append(jid);

        buf.append("</").append(getElementName()).append(">");
        return buf.toString();
    }

    public KickPacketExtension(String jid) {
        this.jid = jid;
    }
}
