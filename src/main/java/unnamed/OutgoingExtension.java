package unnamed;

import org.jivesoftware.smack.packet.PacketExtension;

/**
 * Smack extension that writes an <outgoing> element in its own namespace, with the body as escaped
 * text.
 */
public class OutgoingExtension implements PacketExtension {

    @Override
    public CharSequence toXML() {
        return toXmlString();
    }

    String body;

    public OutgoingExtension(String body) {
        this.body = body;
    }

    @Override
    public String getElementName() {
        return "outgoing";
    }

    @Override
    public String getNamespace() {
        return "http://www.welsanor.com/im";
    }

    public String toXmlString() {
        return "<outgoing xmlns='"+getNamespace()+"'>"+escapeXml(body)+"</outgoing>";
    }

    /**
     * Replaces the five XML special characters so the body cannot end the element early. A null
     * body returns null, and the concatenation in toXmlString then writes the text "null".
     */
    private static String escapeXml(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }


}
