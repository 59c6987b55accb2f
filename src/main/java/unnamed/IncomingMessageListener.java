/*
 * Turns each incoming XMPP stanza that is a Message into chat-window entries. A message whose full
 * sender jid equals this session's own full jid is skipped, and any group message that carries a
 * subject is dropped. Extensions are read in two passes. The first pass handles those that change
 * state: a room LEAVE closes the window, and an OutgoingExtension marks the message as outgoing.
 * The second pass builds one MessageItem for each attachment, screen-share, avatar, kick or title
 * extension. Finally the plain body is added, unless an attachment was already shown. Any
 * exception in handling is swallowed.
 */
package unnamed;

import android.content.Context;

import com.welsanor.hkbu.chat.xmpp.ChatWindow;

import java.sql.Date;
import java.util.Collection;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.linphone.HKBUService;

/**
 * Listens for incoming XMPP packets
 */
public class IncomingMessageListener implements PacketListener {

    ChatWindow chatWindow;
    private Context context;

    public IncomingMessageListener(Context context, ChatWindow chatWindow) {
        this.chatWindow = chatWindow;
        this.context = context;
    }

    @Override
    public void processPacket(Stanza packet) {

        Message message = null;
        try {
            // A stanza that is not a Message fails this cast, and the listener returns without
            // doing anything.
            message = (Message) packet;
        } catch (Throwable e) {
            return;
        }
        try {
            // For group chat this resource is the occupant nick. An OutgoingExtension may replace
            // it later, before any item is built.
            String from = JidUtils.getResource(message.getFrom());
            String bareJid = JidUtils.getBareJid(message.getFrom());
            String jid = message.getFrom();
            String msgId = message.getPacketID();

            // Handling is skipped entirely when the sender's full jid equals this value, the
            // server's echo of this session's own message.
            String senderJid = HKBUService.getFullJidWithResource();
            boolean incoming = true;
            if (!senderJid.equals(jid)) {

                String ownJid = HKBUService.getBareJid();
                String groupJid = null;
                String groupNick = null;

                if (message.getType() == Message.Type.groupchat) {
                    groupJid = JidUtils.getBareJid(message.getFrom());
                    // The occupant nick is treated as a jid and reduced to its bare form, so that
                    // it can be compared with the user's own bare jid.
                    groupNick = JidUtils.getBareJid(JidUtils.getResource(message.getFrom()));

                    // Messages that carry a subject are dropped before any extension or body
                    // handling.
                    if (message.getSubject() != null) {
                        return;
                    }

                }

                // If the room nick is the user's own bare jid, the message is the user's own post
                // relayed by the room, so it is recorded as outgoing.
                if (ValueChecks.isNotEmpty(groupNick) && groupNick.equals(ownJid)) {
                    if (ValueChecks.isNotEmpty(groupJid) && groupJid.equals(senderJid)) {
                    }
                    incoming = false;
                }

                ChatDatabase.getInstance(HKBUService.getInstance());
                Date currentDate = new Date(System.currentTimeMillis());
                boolean showBody = true;
                Collection extensions = message.getExtensions();
                if (extensions != null && extensions.size() > 0) {
                    AttachmentExtension attachment = null;

                // The first pass runs before any item is created, so the from and incoming values
                // it changes are already set for every item built in the second pass.
                for (ExtensionElement packetExtension : (Collection<ExtensionElement>) extensions) {
                    if (packetExtension instanceof MucPacketExtension) {
                        MucPacketExtension property = (MucPacketExtension) packetExtension;
                        // The window only closes when it is a group window for the same room jid
                        // named in the LEAVE extension.
                        if (property.action == MucPacketExtension.Action.LEAVE && this.chatWindow.isGroup && property.jid.equals(this.chatWindow.jid)) {
                            this.chatWindow.finishLater();
                        }


                    }

                    if (packetExtension instanceof DeliveryReceipt) {
                        DeliveryReceipt receipt = (DeliveryReceipt) packetExtension;

                        for(int i = 0; i < chatWindow.messages.size(); i++) {
                            MessageItem item  =chatWindow.messages.get(i);
                            if (item.messageId.equals(receipt.getId())) {
                                break;
                            }

                        }
                    }

                    if (packetExtension instanceof OutgoingExtension) {

                        if (ValueChecks.isNotEmpty(senderJid) && ValueChecks.isNotEmpty(jid) && senderJid.equals(jid)) {
                            return;
                        } else {
                            // The extension's body is used as the sender value, and the message is
                            // recorded as outgoing.
                            from = ((OutgoingExtension) packetExtension).body;
                            incoming = false;
                        }
                    }
                }


                    // The second pass adds items in the order the extensions arrive. Null entries
                    // are skipped.
                    for (ExtensionElement packetExtension : (Collection<ExtensionElement>) extensions) {
                        if (packetExtension == null) {
                            continue;
                        }

                        if (packetExtension instanceof AttachmentExtension) {
                        attachment = (AttachmentExtension) packetExtension;
                        MessageItem messageItem = new MessageItem(msgId, incoming, from, currentDate, attachment);
                        messageItem.groupJid = groupJid;

                        chatWindow.addMessageToList(messageItem);
                        // Clearing showBody stops the plain body from being added again as a
                        // separate text item.
                        showBody = false;

                        new FileDownloadTask(messageItem,
                                chatWindow.getXmppConnection(),
                                chatWindow,
                                true)
                                .execute();

                    } else if (packetExtension instanceof ScreenSharingExtension) {
                        ScreenSharingExtension extension = (ScreenSharingExtension) packetExtension;
                        // Screen-share and avatar items are always marked incoming, whatever the
                        // incoming flag computed above.
                        MessageItem messageItem = new MessageItem(msgId, true, from, currentDate, "");
                        messageItem.groupJid = groupJid;

                        messageItem.attachment = new ScreenSharingMessage(extension.sessionId, extension.state);

                        chatWindow.addMessageToList(messageItem);
                        chatWindow.startScreenShareRequest(from, extension);
                    } else if (packetExtension instanceof AvatarPacketExtension) {

                        MessageItem messageItem = new MessageItem(msgId, true, from, currentDate, "");
                        messageItem.groupJid = groupJid;

                        messageItem.attachment = new AvatarSystemMessage(this.chatWindow, groupNick, true);
                        chatWindow.addMessageToList(messageItem);
                    } else if (packetExtension instanceof KickPacketExtension) {

                        KickPacketExtension kickPacketExtension = (KickPacketExtension) packetExtension;


                        // The kick entry names the removed occupant's jid. The message body is
                        // kept with it.
                        MucSystemMessage item = new MucSystemMessage(context, MucSystemMessage.MucAction.Kick, kickPacketExtension.jid);
                        MessageItem messageItem =  new MessageItem(msgId, incoming, from, currentDate, message.getBody(), item);
                        messageItem.groupJid = groupJid;

                        chatWindow.addMessageToList(messageItem);
                    } else if (packetExtension instanceof TitleExtension) {

                        TitleExtension titleExtension = (TitleExtension) packetExtension;

                        GroupTitleMessage item = new GroupTitleMessage(groupNick, titleExtension.getText());
                        MessageItem messageItem =  new MessageItem(msgId, incoming, from, currentDate, message.getBody(), item);
                        // Unlike the other items, the title item stores the nick in groupJid. The
                        // return that follows means no body item is added.
                        messageItem.groupJid = groupNick;

                        chatWindow.addMessageToList(messageItem);
                        return;

                    }
                }
                }

                // The plain body is only added when the sender value equals the jid of the open
                // window, and no attachment was shown.
                if (from.equals(chatWindow.jid) && showBody && message.getBody() != null) {
                    MessageItem messageItem = new MessageItem(msgId, incoming, from, currentDate, message.getBody());
                    messageItem.groupJid = groupNick;

                    chatWindow.addMessageToList(messageItem);

                }

            }

        } catch (Throwable e) {
            // packets that cannot be handled are ignored
        }


    }
}
