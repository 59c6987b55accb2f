/*
 * Serializes to a block element in the app's namespace. The blocked message id goes in the
 * blockedmid attribute and the notice text in the element body, both passed through
 * StringEncoder.escape.
 */
package unnamed;

import org.jivesoftware.smack.packet.PacketExtension;

/**
 * A notice that a message was blocked: the blocked message's id and the notice text.
 */
public class BlockPacketExtension implements PacketExtension {

    /**
     * Public and mutable; toXML reads both fields when it is called.
     */
    public String blockedMid;
    public String body;

    public BlockPacketExtension(String blockedMid, String body) {
        this.blockedMid = blockedMid;
        this.body = body;
    }

    @Override
    public String getElementName() {
        return "block";
    }

    @Override
    public String getNamespace() {
        return "http://www.welsanor.com/im";
    }

    @Override
    public CharSequence toXML() {
        return "<" + getElementName() + " xmlns = '" + getNamespace() + "' blockedmid='" + StringEncoder.escape(blockedMid)
                + "'>" + StringEncoder.escape(body) + "</" + getElementName() + ">";
    }
}
