/*
 * A packet extension that serializes to an empty avatar element in the app's namespace, with the
 * change time in its time attribute.
 */
package unnamed;

import org.jivesoftware.smack.packet.PacketExtension;

/**
 * Tells that a user's avatar changed at the given time.
 */
public class AvatarPacketExtension implements PacketExtension {

    /**
     * AvatarUploadTask fills this with System.currentTimeMillis, so it is milliseconds since the
     * epoch.
     */
    public long time;

    public AvatarPacketExtension(long time) {
        this.time = time;
    }

    @Override
    public String getElementName() {
        return "avatar";
    }

    @Override
    public String getNamespace() {
        return "http://www.welsanor.com/im";
    }

    @Override
    public CharSequence toXML() {
        return "<" + getElementName() + " xmlns = '" + getNamespace() + "' time='" + time + "'/>";
    }
}
