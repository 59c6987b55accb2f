/*
 * Turns incoming XMPP message stanzas into MessageItem rows in an open ChatWindow. processPacket
 * first scans the extensions for an OutgoingExtension, which can rewrite the sender and direction.
 * A second pass handles call, hotline, block, screen-sharing and group extensions, and a third
 * handles attachments; each may add its own row and turn off the plain-text path. The flags
 * addToList and addLayout carry these decisions to the end. There a blocked sender is dropped, and
 * a text body becomes a row unless a row with the same id is already shown. The method is
 * synchronized, so one listener handles one stanza at a time, and any error is logged rather than
 * thrown.
 */
package unnamed;

import android.content.Intent;
import android.util.Log;

import com.welsanor.hkbu.chat.xmpp.ChatWindow;

import java.sql.Date;
import java.util.Collection;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smackx.muc.packet.MUCUser;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.linphone.HKBUService;

/**
 * PacketListener that fills a {@link ChatWindow} with incoming messages.
 */
public class ChatWindowPacketListener implements PacketListener {

    /**
     * The window whose message list, send layout, broadcasts and adapter every branch works with.
     */
    ChatWindow chatWindow;

    /**
     * Constructor for the packet listener.
     * 
     * @param window
     *            The {@link ChatWindow} that should be filled with incoming
     *            messages.
     */
    public ChatWindowPacketListener(ChatWindow window) {
        super();
        chatWindow = window;
    }

    @Override
    public synchronized void processPacket(Stanza packet) {
        Message message = null;
        try {
            // A stanza that is not a Message fails this cast, and the catch at the end logs it.
            message = (Message) packet;
            Log.e("ChatWindowPacketListener",
                    " the packet is " + packet.toXML() + " \n getExtensions is " + message.getExtensions()
                            + " message.getFrom() is " + message.getFrom());
            // Bare address of the sender, used as each row's peer. An OutgoingExtension body can
            // replace it.
            String from = JidUtils.getBareJid(message.getFrom());
            String id = message.getPacketID();
            String myJid = org.linphone.HKBUService.getFullJidWithResource();
            String fromJid = message.getFrom();
            String myUsername = org.linphone.HKBUService.getCurrentSsoId();
            // Rows are stamped with the time the stanza is handled; java.sql.Date is a subclass of
            // java.util.Date.
            Date currentTime = new Date(System.currentTimeMillis());

            // incoming marks the direction of each row built here. addToList decides whether the
            // blocked-sender check at the end applies. addLayout decides whether the plain body
            // becomes a text row.
            boolean incoming = true;
            boolean addToList = true;
            boolean addLayout = true;

            // An exact string match on the full sender address. When it holds, call and hotline
            // extensions are skipped.
            boolean isFromMe = fromJid.equals(myJid);

            Collection extensions = message.getExtensions();

            // This pass must finish before the main pass because it can change from, incoming and
            // addToList, which every item built later uses.
            if (extensions != null && extensions.size() > 0) {
                for (ExtensionElement extension : (Collection<ExtensionElement>) extensions) {

                    // An outgoing copy sent from this same address is discarded. Otherwise the
                    // peer is taken from the extension body, and the message is shown as sent by
                    // us.
                    if (extension instanceof OutgoingExtension) {
                        if ((ValueChecks.isNotEmpty(myJid) && ValueChecks.isNotEmpty(fromJid) && myJid.equals(fromJid))) {
                            Log.e("ChatWindowPacketListener", "from is " + from + " selfjid is " + myJid
                                    + ". From myself, discarding packet");
                            return;
                        }

                        OutgoingExtension outgoingExtension = (OutgoingExtension) extension;
                        from = outgoingExtension.body;
                        incoming = false;
                        // Clearing addToList stops the blocked-sender check from dropping our own
                        // sent message.
                        addToList = false;
                    }
                }
            }
            if (extensions != null && extensions.size() > 0) {
                for (ExtensionElement extension : (Collection<ExtensionElement>) extensions) {

                    Log.e("ChatWindowPacketListener", "from is " + from + " selfjid is " + myJid);
                    // A MUCUser extension ends processing, even when extensions earlier in the
                    // list have already added rows.
                    if (extension instanceof MUCUser)
                        return;

                    if (extension instanceof DeliveryReceipt) {
                        DeliveryReceipt dr = (DeliveryReceipt) extension;

                        for (int i = 0; i < chatWindow.messages.size(); i++) {
                            MessageItem mi = chatWindow.messages.get(i);
                            if (mi.messageId.equals(dr.getId()))
                                break;
                        }
                        // After a receipt, addToList is true again, so the blocked-sender check
                        // still applies.
                        addToList = true;
                    } else if (extension instanceof CallPacketExtension && !isFromMe) {
                        CallPacketExtension cpe = (CallPacketExtension) extension;
                        // Call events from a blocked peer are dropped without adding a row.
                        if (HKBUService.getInstance().userData.isCallBlocked(from)) {
                            return;
                        }
                        CallActionExtension action = new CallActionExtension(cpe.state);
                        // The row text is the description of the call state.
                        MessageItem mi = new MessageItem(id, incoming, from, currentTime,
                                action.describeState(chatWindow, action.state), action);
                        chatWindow.addMessageToList(mi);
                        // Once the call row exists, the stanza body is not added again as text.
                        addLayout = false;

                    } else if (extension instanceof HotlineExtension && !isFromMe) {
                        HotlineExtension he = (HotlineExtension) extension;
                        MessageItem mi = new MessageItem(id, incoming, from, currentTime, "");
                        mi.groupInfo = he;
                        // Hotline messages carry their body and attachment inside the extension,
                        // and both are copied onto the row.
                        mi.body = mi.groupInfo.body;
                        mi.fileAttachment = mi.groupInfo.attachment;
                        addLayout = false;

                        // When hasBuddy holds, the row is shown at once, with a status attachment
                        // for flags 1 and 3. Otherwise the case bookkeeping below decides.
                        if (HKBUService.getInstance().userData.hasBuddy(he)) {
                            if (mi.groupInfo.flag == 1 || mi.groupInfo.flag == 3) {
                                mi.attachment = new HotlineStatusMessage(from, mi.groupInfo.flag);
                            }
                            chatWindow.addMessageToList(mi);
                        } else {
                            int studentFlag;
                            ChatDatabase cd = ChatDatabase.getInstance(chatWindow);
                            // For flags 0 and 2 from a sender that hasOccupant does not know for
                            // this agent id, the sender is recorded as the student.
                            if ((he.flag == 0 || he.flag == 2)
                                    && !HKBUService.getInstance().userData.hasOccupant(from, he.agentId)) {
                                he.student = from;
                            }
                            // A studentFlag of -1 starts a new case numbered by this message id;
                            // any other value reuses the stored case id.
                            studentFlag = cd.getHotlineFlagForStudent(he.agentId, he.student);
                            MessageItem lastMessage = cd.getLastHotlineMessageForStudent(he.agentId, he.student);

                            if (studentFlag == -1) {
                                he.caseNumber = id;
                            } else {
                                he.caseNumber = cd.getHotlineCaseId(he.agentId, he.student);
                            }

                            mi.groupInfo = he;
                            // Each flag is handled according to the sender: an occupant
                            // (hasOccupant true) or not, and for occupants, whether the message is
                            // incoming.
                            switch (mi.groupInfo.flag) {
                                case 0:
                                    if (HKBUService.getInstance().userData.hasOccupant(from, he.agentId)) {
                                        if (!incoming) {
                                            chatWindow.showSendLayout();
                                        }
                                    } else {
                                        mi.groupInfo.student = from;
                                        // A non-occupant's flag 0 is shown only when it continues
                                        // a flag-0 case. Otherwise it just takes this message id
                                        // as its case number and adds no row.
                                        if (lastMessage != null && lastMessage.groupInfo.flag == 0) {
                                            mi.groupInfo.caseNumber = lastMessage.groupInfo.caseNumber;
                                            chatWindow.addMessageToList(mi);
                                        } else {
                                            mi.groupInfo.caseNumber = id;
                                        }
                                    }
                                    break;
                                case 1:
                                    if (HKBUService.getInstance().userData.hasOccupant(from, he.agentId)) {
                                        if (!incoming) {
                                            // An occupant's flag 1 hides the send layout when we
                                            // sent it and shows it when it was received.
                                            chatWindow.hideSendLayout();
                                        } else {
                                            chatWindow.showSendLayout();
                                        }
                                    } else {
                                        Log.e("ChatWindowPacketReceivedListenerHotlineExtension",
                                                "error, student doesnt send flag 1");
                                    }
                                    break;
                                case 2:
                                    if (HKBUService.getInstance().userData.hasOccupant(from, he.agentId)) {
                                        if (!incoming) {
                                            mi.groupInfo.caseId = from;
                                            // The row is shown only when a previous hotline
                                            // message supplies the case number. Without one, it
                                            // takes this id and is not added.
                                            if (lastMessage != null) {
                                                mi.groupInfo.caseNumber = lastMessage.groupInfo.caseNumber;
                                                chatWindow.addMessageToList(mi);
                                            } else {
                                                mi.groupInfo.caseNumber = id;
                                            }
                                        } else {
                                            Log.e("PacketReceivedListenerHotlineExtension",
                                                    "error, other agent doesnt send flag 2");
                                        }
                                    } else {
                                        mi.groupInfo.caseId = from;
                                        if (lastMessage != null) {
                                            mi.groupInfo.caseNumber = lastMessage.groupInfo.caseNumber;
                                            chatWindow.addMessageToList(mi);
                                        } else {
                                            mi.groupInfo.caseNumber = id;
                                        }
                                    }
                                    break;
                                case 3:

                                    if (HKBUService.getInstance().userData.hasOccupant(from, he.agentId)) {
                                        if (!incoming) {
                                            // Our own flag 3 records the current user id as the
                                            // case id. With a previous message, it also asks the
                                            // window to finish later.
                                            mi.groupInfo.caseId = myUsername;
                                            if (lastMessage != null) {
                                                mi.groupInfo.caseNumber = lastMessage.groupInfo.caseNumber;
                                                chatWindow.finishLater();
                                            } else {
                                                mi.groupInfo.caseNumber = id;
                                            }
                                        } else {
                                            Log.e("PacketReceivedListenerHotlineExtension",
                                                    "error, other agent doesnt send flag 3");
                                        }
                                    } else {
                                        Log.e("PacketReceivedListenerHotlineExtension",
                                                "error, student doesnt send flag 3");
                                    }
                                    break;
                                default:
                                    Log.e("PacketReceivedListenerHotlineExtension", "error, unknown flag ");
                                    break;

                            }
                        }
                        // Hotline rows are added directly above, so addToList is cleared and the
                        // blocked-sender check no longer applies.
                        addToList = false;

                    } else if (extension instanceof BlockPacketExtension) {
                        BlockPacketExtension bpe = (BlockPacketExtension) extension;
                        MessageItem mi = new MessageItem(id, true, from, currentTime, message.getBody());
                        // The id is rebuilt from the blocked message id, so repeats for the same
                        // message are filtered by addMessageIfNew. For example, blockedMid abc
                        // gives blockabc.
                        mi.messageId = "block" + bpe.blockedMid;
                        mi.body = bpe.body;

                        mi.attachment = new BlockSystemMessage(bpe.body);
                        addMessageIfNew(mi);

                        addToList = false;
                        addLayout = false;
                    } else if (extension instanceof ScreenSharingExtension) {

                        ScreenSharingExtension ssExt = (ScreenSharingExtension) extension;
                        // Screen-sharing rows are always marked incoming, and the window also
                        // receives the request to act on.
                        MessageItem mi = new MessageItem(id, true, from, currentTime, "");
                        mi.attachment = new ScreenSharingMessage(ssExt.sessionId, ssExt.state);
                        chatWindow.startScreenShareRequest(from, ssExt);
                        chatWindow.addMessageToList(mi);
                        addToList = true;
                    } else if (extension instanceof GroupExtension && message.getType() == Message.Type.groupchat) {

                        // A group-chat stanza with a GroupExtension only sends the fetch broadcast
                        // here. Its text body can still become a row below.
                        chatWindow.sendBroadcast(new Intent("com.welsanor.hkbu.chat.log.did.fetch"));
                    }

                }

                // Attachments get a separate pass, after every other extension, including one that
                // ends processing early. Each attachment adds its own row marked completed.
                for (ExtensionElement extension : (Collection<ExtensionElement>) extensions) {
                    if (extension != null && extension instanceof AttachmentExtension) {
                        Log.e("ChatWindowPacketListener",
                                "Got attachment [" + extension.toXML() + "] from [" + from + "]");
                        AttachmentExtension attachmentExtension = (AttachmentExtension) extension;
                        MessageItem mi = new MessageItem(id, incoming, from, currentTime, attachmentExtension);
                        mi.fileAttachment.completed = true;
                        addLayout = false;
                        chatWindow.addMessageToList(mi);
                        addToList = true;
                    }
                }
            }

            // Blocked senders are dropped only while addToList is true; branches that cleared it
            // skip this check.
            if (HKBUService.getInstance().userData.isImBlocked(from) && addToList) {
                return;
            }
            if (addLayout) {
                if (message.getBody() != null) {
                    Log.i("ChatWindowPacketListenerXMPPClient", "Got text [" + message.getBody() + "] from [" + from
                            + "]");

                    // Got an outgoing message? Then add prefix to mid!
                    if (message.getType() != Message.Type.groupchat && fromJid.equals(myJid) && incoming) {
                        id = "uniquemaker-" + id;
                    }
                    
                    MessageItem mi = new MessageItem(id, incoming, from, currentTime, message.getBody());
                    boolean exists = false;
                    // This duplicate check uses the adapter's message list, while addMessageIfNew
                    // checks chatWindow.messages.
                    for (MessageItem existingMessage : this.chatWindow.messageAdapter.getMessages()) {
                        if (existingMessage.messageId.equals(id)) {
                            exists = true;
                            break;
                        }
                    }

                    if (!exists) {
                        chatWindow.addMessageToList(mi);
                    }

                }
            }
            Log.e("ChatWindowPacketListener", "setting adapter");
        } catch (Throwable e) {
            Log.e("ChatWindowPacketListener", "Exception Occured", e);
        }
    }

    /**
     * Adds the row unless one with the same messageId is already in chatWindow.messages. When that
     * list is empty, the row is always added.
     */
    private void addMessageIfNew(MessageItem message) {
        boolean exists = false;

        if (chatWindow != null && ValueChecks.hasItems(chatWindow.messages)) {
            for (int i = 0; i < chatWindow.messages.size(); i++) {
                MessageItem mi = chatWindow.messages.get(i);
                if (mi != null && mi.messageId.equals(message.messageId)) {
                    exists = true;
                    break;
                }
            }
        }
        if (!exists) {
            chatWindow.addMessageToList(message);
        }
    }
}
