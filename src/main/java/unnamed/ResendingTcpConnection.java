package unnamed;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;

/**
 * Overrides XMPPConnection in Smack so that outgoing chat and group chat messages will be added to ResendManager first, then sent.
 */
public class ResendingTcpConnection extends XMPPTCPConnection {

    private ResendManager resender;

    public ResendingTcpConnection(XMPPTCPConnectionConfiguration config, ResendManager resender) {
        super(config);
        this.resender = resender;
    }

    @Override
    public void sendStanza(Stanza packet) throws SmackException.NotConnectedException {

        // Null when the stanza has no such extension.
        OutgoingExtension outgoingExt = (OutgoingExtension) packet.getExtension("outgoing", "http://www.welsanor.com/im");

        if (packet instanceof org.jivesoftware.smack.packet.Message) {
            Message.Type type = ((org.jivesoftware.smack.packet.Message) packet).getType();
            if (type == Message.Type.chat || type == Message.Type.groupchat) {
                // Skips messages already queued, so resends do not add duplicates. Delivery
                // receipts are never queued.
                if (!resender.containsMessage(packet.getPacketID(), outgoingExt != null) && packet.getExtension("received", "urn:xmpp:receipts") == null) {
                    // only enqueue if it is not already inside
                    // Do not enqueue delivery receipts
                    this.resender.addMessage((org.jivesoftware.smack.packet.Message) packet);
                }
            }
        }

        // The message is queued before sending, so it stays queued if the send throws
        // NotConnectedException.
        super.sendStanza(packet);
    }

    @Override
    protected void processPacket(Stanza packet) throws InterruptedException {
        // Normal handling runs first. Queue removal happens afterwards.
        super.processPacket(packet);

        // Remove message from ResendManager if receipt received back to let resender know that it doesn't
        // need to be resent anymore
        if (packet instanceof org.jivesoftware.smack.packet.Message) {
            DeliveryReceipt receivedExt = (DeliveryReceipt) packet.getExtension("received", "urn:xmpp:receipts");
            if (receivedExt != null) {
                // Server and user acks both remove the message. The branches differ only in the
                // log text.
                if (JidUtils.getResource(packet.getFrom()).equals("serverAck")) {
                    FileLog.debug("XMPPTCPResendConnection", "Received server ack of packet with ack to message id " + receivedExt.getId());
                    this.resender.removeMessageById(receivedExt.getId());
                } else {
                    FileLog.debug("XMPPTCPResendConnection", "Received user ack of packet with ack to message id " + receivedExt.getId());
                    this.resender.removeMessageById(receivedExt.getId());
                }
            }
        }
    }
}
