/*
 * Turns each incoming XMPP message into stored chat history, list refreshes, notifications and
 * side actions such as call screens, room joins and leaves, hotline case tracking and
 * server-pushed refresh commands. processPacket first sorts the stanza (delayed, own echo,
 * duplicate, outgoing copy, group or one-to-one). It then walks the extensions: each kind either
 * ends handling early or adjusts shared flags and the MessageItem that the end of the method
 * saves, notifies about and acknowledges. The private fetch, load, join and leave helpers queue
 * asynchronous API requests on the service session or use the multi-user chat manager of the same
 * connection. A partial wake lock is held for each packet and must be released on every exit path.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.welsanor.hkbu.R;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.DefaultExtensionElement;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smackx.delay.packet.DelayInformation;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.muc.packet.MUCUser;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.HKBUService;
import org.linphone.LinphoneActivity;

/**
 * Smack packet listener that keeps no per-message state between packets apart from the fields
 * below. Every decision comes from the stanza itself and from the current state of the running
 * service.
 */
public class MessageReceiver implements PacketListener {

    /**
     * Used for system services, preferences, string resources and global broadcasts, and passed to
     * the room and call system messages built below.
     */
    private Context context;
    FeaturePermissions permissions;
    /**
     * The connection that receipts and call declines are sent on, and from which multi-user chats
     * are obtained.
     */
    private XMPPConnection connection;
    /**
     * Fetched again at the start of every handled packet, so the value set in the constructor only
     * lasts until the first message.
     */
    ChatDatabase chatDatabase;
    /**
     * Partial wake lock that keeps the CPU running while one packet is processed. Android wake
     * locks are reference counted by default, so each acquire below is matched by one release on
     * every return path and in the exception handler. A new return without a release would keep
     * the device awake.
     */
    private PowerManager.WakeLock wakeLock;

    /**
     * Reads the permissions and the chat database from the service instance, so that instance must
     * already exist when the listener is built.
     */
    public MessageReceiver(
            Context context,
            XMPPConnection connection) {
        this.context = context;
        permissions = HKBUService.getInstance().getPermissions();
        this.connection = connection;
        chatDatabase = ChatDatabase.getInstance(HKBUService.getInstance());
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // The lock is only created here; processPacket acquires it for each packet.
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "XmppConnectionUtils");
    }

    /**
     * Runs once for every stanza delivered to this listener; all handling for one message happens
     * inside this call.
     */
    @Override
    public void processPacket(Stanza packet) {
        // When there is no service or no logged-in session, nothing is done and no wake lock is
        // taken. Any RuntimeException thrown below reaches the handler at the end, which releases
        // the lock and rethrows.
        if (HKBUService.getInstance() != null && HKBUService.getInstance().isLoggedIn()) try { // only handle packets while xmpp is on.
            wakeLock.acquire();
            final String TAG = "PacketReceivedListener";
            // check if the message is a delayed message

            DelayInformation delay = (DelayInformation) packet.getExtension("x", "jabber:x:delay");
            // Both the older and the current delay namespaces are checked. A stanza carrying
            // either one is treated as replayed history and dropped before any state is touched.
            if (delay == null)
                delay = (DelayInformation) packet.getExtension("delay", "urn:xmpp:delay");

            if (delay != null) {
                Log.d(TAG, "Ignored delayed message");
                wakeLock.release();
                return;
            }

            // The cast assumes that only message stanzas reach this listener. Any other stanza
            // would throw ClassCastException, and the outer handler turns that into a release
            // followed by a rethrow.
            Message message = (Message) packet;

            // For one-to-one chats this is the contact; for group chats it is the bare room
            // address, because the room is the sending entity.
            String from = JidUtils.getBareJid(message.getFrom());


            chatDatabase = ChatDatabase.getInstance(HKBUService.getInstance());
            final String fromWithResource = message.getFrom();
            String messageId = message.getPacketID();
            String myFullJid = HKBUService.getFullJidWithResource();
            String myAccountJid = HKBUService.getBareJid();
            boolean toastEnabled = true;
            boolean shouldSave = true;
            // True when the stanza came from this exact session (same full JID with resource), not
            // from another session of the same account.
            boolean fromLocal = fromWithResource.equals(myFullJid);
            String groupJidSender;
            String groupChatJid;

            // For a room message, the resource part of the sender is treated as the member's full
            // JID. It is compared with the user's full JID below, and its bare form becomes
            // groupJidSender, the member who wrote the message.
            if (message.getType() == Message.Type.groupchat) {

                String participant = message.getFrom();

                groupChatJid = JidUtils.getResource(participant);

                groupJidSender = JidUtils.getBareJid(groupChatJid);

                // Messages that carry a room subject are never stored as chat messages.
                if (message.getSubject() != null) {
                    // Ignore subject messages
                    wakeLock.release();
                    return;
                }
            } else {
                groupJidSender = null;
                groupChatJid = null;
            }

            boolean incoming = true;
            // A room message written by the user's own account is never counted as incoming. If it
            // came from this very session, it is an echo and is dropped, unless it carries a group
            // or kick extension that still needs handling. Messages from the user's other sessions
            // pass through as outgoing.
            if (ValueChecks.isNotEmpty(groupJidSender) && groupJidSender.equals(myAccountJid)) {
                if (ValueChecks.isNotEmpty(groupChatJid) && groupChatJid.equals(myFullJid)) {
                    Log.v(TAG, "Group chat sent by myself");
                    Log.v(TAG, "Ignore");
                    Date time = new Date(System.currentTimeMillis());
                    MessageItem echoMessage = new MessageItem(messageId, true, from, time, "");

                    // Ignore own group messages unless they carry a group or kick extension
                    boolean shouldIgnore = true;
                    Collection extColl = message.getExtensions();
                    if (extColl != null && extColl.size() > 0) {
                        for (ExtensionElement ext : (Collection<ExtensionElement>) extColl) {
                            if (ext != null && (ext instanceof GroupExtension || ext instanceof KickPacketExtension)) {
                                shouldIgnore = false;
                                break;
                            }
                        }
                    }
                    if (shouldIgnore) {
                        wakeLock.release();
                        return;
                    }

                    // The first fromLocal test compared the room address, so a room echo is marked
                    // here. Later fromLocal checks then skip call screens, room leaves and hotline
                    // handling for it.
                    fromLocal = true;
                }
                incoming = false;
            }


            // A packet ID already in the database, sent by the user's own account and without the
            // outgoing extension, is renamed so it can be stored beside the existing record.
            // Example: ID "abc" becomes "DUPLICATE-abc". The prefix is stripped again for the
            // last-message record and for delivery receipts.
            if (message.getPacketID() != null && chatDatabase.getMessage(message.getPacketID()) != null) {
                OutgoingExtension outgoingExtension = (OutgoingExtension) message.getExtension("outgoing", "http://www.welsanor.com/im");
                if (JidUtils.getBareJid(message.getFrom()).equals(HKBUService.getBareJid()) && outgoingExtension == null) {
                    message.setPacketID("DUPLICATE-" + message.getPacketID());
                    messageId = message.getPacketID();
                }
            }

            // Defaults to the arrival time. An unread extension replaces it with its timestamp
            // attribute read as epoch milliseconds, so "5000" gives a Date of 5000 ms. A
            // non-numeric value throws NumberFormatException, which the outer handler rethrows
            // after releasing the lock.
            Date time = new Date(System.currentTimeMillis());

            DefaultExtensionElement packetExtension = (DefaultExtensionElement) packet.getExtension("unread", "http://www.welsanor.com/im");
            if (packetExtension != null) {
                String timeStamp = packetExtension.getValue("timestamp");
                time = new Date(Long.valueOf(timeStamp));
            }

            // Pre-pass over the extensions. An outgoing extension marks a copy of a message the
            // user sent from somewhere else. A copy from this session is dropped; any other copy
            // is kept as outgoing with no toast. This runs before the main pass, so every later
            // step, including the last-message record, uses the corrected from.
            boolean shouldPlayTone = true;
            Collection extensions = message.getExtensions();
            if (extensions != null && extensions.size() > 0) {
                for (ExtensionElement ext : (Collection<ExtensionElement>) extensions) {
                    if (ext instanceof OutgoingExtension) {
                        if (fromLocal) {
                            wakeLock.release();
                            return;
                        }
                        // outgoing copy: the chat partner is taken from the extension
                        from = ((OutgoingExtension) ext).body;
                        incoming = false;
                        toastEnabled = false;
                    }
                }
            }

            // Group chats and one-to-one chats keep separate last-message records.
            boolean isGroupChat = false;
            if (message.getType() == Message.Type.groupchat) {
                isGroupChat = true;
            }
            Map<String, Object> options = HKBUService.getInstance().loadLastMessage(isGroupChat);

            // The record moves forward only when nothing is stored yet, or this message is newer
            // than the stored timeStamp, and only if the message is not a receipt acknowledgement.
            // Example: stored 1000, message at 1500 gives a record of owner, ID and 1500; a
            // message at 900 leaves it unchanged. The 10-character DUPLICATE- prefix is removed
            // first, so the record keeps the ID the message arrived with.
            if ((options == null || time.getTime() > (Long) options.get("timeStamp"))
                    && message.getExtension("received", "urn:xmpp:receipts") == null) {
                String owner = HKBUService.getInstance().getOwnJid();
                String id = message.getStanzaId();
                if (id != null) {
                    if (id.startsWith("DUPLICATE-")) {
                        id = id.substring("DUPLICATE-".length());
                    }
                    long timestamp = time.getTime();
                    Map<String, Object> lastReceived = new HashMap<>();
                    lastReceived.put("owner", owner);
                    lastReceived.put("msgId", id);
                    lastReceived.put("timeStamp", timestamp);
                    HKBUService.getInstance().saveLastMessage(lastReceived, isGroupChat);
                }
            }

            // Default item for plain chat text. The kick and call branches replace it, and later
            // branches add to it, before the end of the method decides whether to save it.
            MessageItem message_item = new MessageItem(messageId, incoming, from, time, "");
            boolean requiresDeliveryReceipt = false;

            // Main pass, handling extensions in stanza order. Branches that return release the
            // wake lock first. The others only change message_item and the toastEnabled,
            // shouldSave, shouldPlayTone and requiresDeliveryReceipt flags, so a later extension
            // can undo what an earlier one set.
            if (extensions != null && extensions.size() > 0) {
                for (ExtensionElement ext : (Collection<ExtensionElement>) extensions) {
                    if (ext != null) {
                        // The user was removed from a room; nothing is done if that room is not
                        // loaded. The room JID goes on the pending list while the user is dropped
                        // from the participants. The room is then left through its attached chat,
                        // through a cached unattached chat (removed from the cache afterwards) or
                        // through a fresh chat from the manager. A successful leave clears the
                        // pending entry.
                        if (ext instanceof KickedPacketExtension) {
                            String groupChatRoomJid = ((KickedPacketExtension) ext).getRoomJid();
                            ChatRoom chatRoom = HKBUService.getInstance().findRoom(groupChatRoomJid);
                            if (chatRoom != null) {
                                if (HKBUService.getInstance() != null && !HKBUService.getInstance().getPendingGroupJids().contains(groupChatRoomJid)) {
                                    HKBUService.getInstance().getPendingGroupJids().add(groupChatRoomJid);
                                }

                                chatRoom.removeParticipant(myAccountJid);
                                try {
                                    if (chatRoom.chat != null) {
                                        chatRoom.chat.leave();
                                    } else {
                                        if (HKBUService.getInstance().getUnattachedRooms().containsKey(groupChatRoomJid)) {
                                            chatRoom.chat = (MultiUserChat) HKBUService.getInstance().getUnattachedRooms().get(groupChatRoomJid);
                                            chatRoom.chat.leave();
                                            HKBUService.getInstance().getUnattachedRooms().remove(groupChatRoomJid);
                                        } else {
                                            chatRoom.chat = MultiUserChatManager.getInstanceFor(connection).getMultiUserChat(groupChatRoomJid);
                                            chatRoom.chat.leave();
                                        }
                                    }
                                    if (HKBUService.getInstance() != null && HKBUService.getInstance().getPendingGroupJids().contains(groupChatRoomJid)) {
                                        HKBUService.getInstance().getPendingGroupJids().remove(groupChatRoomJid);
                                    }
                                } catch (SmackException.NotConnectedException e) {
                                    e.printStackTrace();

                                    try {
                                        MultiUserChatManager.getInstanceFor(connection).getMultiUserChat(groupChatRoomJid).leave();
                                        if (HKBUService.getInstance() != null && HKBUService.getInstance().getPendingGroupJids().contains(groupChatRoomJid)) {
                                            HKBUService.getInstance().getPendingGroupJids().remove(groupChatRoomJid);
                                        }
                                    } catch (SmackException.NotConnectedException e1) {
                                        e1.printStackTrace();
                                    }
                                }

                                // The kick notice is stored under the room JID rather than the
                                // sender. message_item is replaced, so the later steps for this
                                // packet work on this system item.
                                MucSystemMessage mucSystemMessage = new MucSystemMessage(context, MucSystemMessage.MucAction.Kick, myAccountJid);
                                message_item = new MessageItem(messageId, incoming, groupChatRoomJid, time, message.getBody(), mucSystemMessage);
                                message_item.groupJid = from;
                                chatDatabase.saveMessage(message_item);
                                context.sendBroadcast(new Intent("com.welsanor.hkbu.chat.log.did.fetch"));
                            }
                        } else if (ext instanceof TitleExtension) {
                            GroupTitleMessage groupTitleMessage = new GroupTitleMessage(groupJidSender, ((TitleExtension) ext).getText());
                            MessageItem titleItem = new MessageItem(messageId, incoming, from, time, message.getBody(), groupTitleMessage);
                            titleItem.groupJid = groupJidSender;
                            chatDatabase.saveMessage(titleItem);
                            chatDatabase.updateRoomName(from, ((TitleExtension) ext).getText());

                            wakeLock.release();
                            return;
                        } else if (ext instanceof KickPacketExtension) {
                            if (message.getType() == Message.Type.groupchat) {
                                ChatRoom chatRoom = HKBUService.getInstance().findRoom(from);
                                if (chatRoom != null) {
                                    chatRoom.removeParticipant(((KickPacketExtension) ext).jid);
                                    if (!((KickPacketExtension) ext).jid.equals(myAccountJid)) {
                                        MucSystemMessage mucSystemMessage = new MucSystemMessage(context, MucSystemMessage.MucAction.Kick, ((KickPacketExtension) ext).jid);
                                        MessageItem kickItem = new MessageItem(messageId, incoming, from, time, message.getBody(), mucSystemMessage);
                                        kickItem.groupJid = groupJidSender;
                                        chatDatabase.saveMessage(kickItem);
                                        context.sendBroadcast(new Intent("com.welsanor.hkbu.chat.log.did.fetch"));
                                    }
                                }
                            } else if (message.getType() == Message.Type.normal) {

                            }

                            wakeLock.release();
                            return;
                        } else if (ext instanceof DeliveryReceipt) {
                            wakeLock.release();
                            return;
                        } else if (ext instanceof DeliveryReceiptRequest) {
                            toastEnabled = true;
                            requiresDeliveryReceipt = true;
                        } else if (ext instanceof MUCUser) {
                            MUCUser mucUser = (MUCUser) ext;
                            shouldSave = false;

                            //invite
                            if (mucUser.getInvite() != null) {
                                wakeLock.release();
                                return;
                            }
                        } else if (ext instanceof CallPacketExtension) {
                            if (HKBUService.getInstance().userData.isCallBlocked(from)) {
                                wakeLock.release();
                                return;
                            }
                            shouldPlayTone = false;
                            shouldSave = false;
                            CallPacketExtension cpe = (CallPacketExtension) ext;
                            CallActionExtension callActionExtension = new CallActionExtension(cpe.state);
                            message_item = new MessageItem(messageId, incoming, from, time, callActionExtension.describeState(context, cpe.state), callActionExtension);
                            message_item.groupJid = groupJidSender;
                            chatDatabase.saveMessage(message_item);

                            // delay is always null here because delayed stanzas returned earlier.
                            // Call screens are therefore triggered only by stanzas with a state
                            // that lack the unread extension and did not come from this session.
                            if (delay == null && packetExtension == null && !fromLocal && cpe.state != null) {
                                switch (cpe.state) {
                                    case DIALING:
                                        // Read with a default of true when the setting was never
                                        // written.
                                        final boolean hasConnectedSim = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.settings_sim_ring), true);
                                        final boolean hasSipPin = HKBUService.getInstance().sipPin != null && HKBUService.getInstance().sipPin.length() > 0;
                                        boolean isBlocked = false;
                                        // A privacy rule blocks the call when it names the caller,
                                        // or the wildcard "*@" followed by the server's service
                                        // name (which covers everyone on that server), and its
                                        // type is Call or All. The first match ends the loop.
                                        if (HKBUService.getInstance().userData.privacyRules != null && HKBUService.getInstance().userData.privacyRules.size() > 0) {
                                            for (BlockedContact blockedContact : HKBUService.getInstance().userData.privacyRules) {
                                                if (blockedContact.name.equals(from) || blockedContact.name.equals("*@" + connection.getServiceName())) {
                                                    if (blockedContact.type == BlockedContact.BlockType.Call || blockedContact.type == BlockedContact.BlockType.All) {
                                                        isBlocked = true;
                                                        break;
                                                    }
                                                }
                                            }
                                        }

                                        // The call is declined automatically when a non-empty SIP
                                        // PIN exists and the sim-ring setting is off, or when the
                                        // caller is blocked. Example: PIN present and setting
                                        // false gives a decline; an empty PIN shows the incoming
                                        // call screen even when the setting is false.
                                        if ((hasSipPin && !hasConnectedSim) || isBlocked) {
                                            // The decline goes out as a normal message with a
                                            // REJECTED call extension. A matching outgoing call
                                            // item is stored locally under that message's ID, so
                                            // the history shows the rejection.
                                            Message declinedMessage = new Message(from, Message.Type.normal);

                                            CallPacketExtension response = new CallPacketExtension(CallPacketExtension.CallState.REJECTED, cpe.type, "");
                                            declinedMessage.setBody(TextFormatter.getMemberName(HKBUService.getOwnContact()) + " declined call");
                                            declinedMessage.addExtension(response);

                                            String myJid = HKBUService.getBareJid();
                                            Date today = new Date(System.currentTimeMillis());
                                            CallActionExtension callEnded = new CallActionExtension(CallPacketExtension.CallState.REJECTED);
                                            MessageItem msgItem = new MessageItem(declinedMessage.getStanzaId(), false, from, today, callEnded.describeState(context, callEnded.state), callEnded);
                                            ChatDatabase.getInstance(HKBUService.getInstance()).saveMessage(msgItem);

                                            try {
                                                connection.sendPacket(declinedMessage);
                                            } catch (SmackException.NotConnectedException e) {
                                                e.printStackTrace();
                                            }
                                        } else {
                                            if (HKBUService.getInstance() != null) {
                                                // The second argument gives the media type: 1 for
                                                // audio, 2 for any other call type.
                                                HKBUService.getInstance().showIncomingCall(from, cpe.type == CallPacketExtension.CallType.AUDIO ? 1 : 2);
                                            }
                                        }
                                        break;
                                    // A conference call is shown only for incoming signals, with
                                    // the room member who sent it and the room address.
                                    case INITIATING:
                                        if (HKBUService.getInstance() != null && incoming) {
                                            HKBUService.getInstance().showIncomingConferenceCall(groupJidSender, from, cpe.type == CallPacketExtension.CallType.AUDIO ? 1 : 2);
                                        }
                                        break;
                                    // Any final call state closes the incoming call screen.
                                    case ANSWERED:
                                    case REJECTED:
                                    case CANCELED:
                                        HKBUService.getInstance().finishIncomingActivity();
                                        break;
                                }
                            }
                        } else if (ext instanceof MucPacketExtension) {
                            // Room control messages are acted on only when they are live, with no
                            // unread extension. Replayed ones skip this block and continue to the
                            // end of the method like ordinary messages.
                            if (delay == null && packetExtension == null) {
                                toastEnabled = false;

                                Log.d("MUCExtension", message.toString());


                                MucPacketExtension mucExtension = (MucPacketExtension) ext;
                                // For a join, a room is built locally with the user as its only
                                // participant and passed to fetchRoomInfo with sendToChatList
                                // true. When the server replies, its copy is stored, this local
                                // room is added to the service, and the room is joined with the
                                // announced message ID.
                                if (mucExtension.action == MucPacketExtension.Action.JOIN) {
                                    ChatRoom chatRoom = new ChatRoom();
                                    chatRoom.roomId = mucExtension.jid;

                                    chatRoom.participants = new ArrayList<>();
                                    VCardContact contact = new VCardContact();
                                    contact.vcard = new VCard();
                                    contact.vcard.setJabberId(HKBUService.getBareJid());
                                    chatRoom.participants.add(contact);

                                    fetchRoomInfo(chatRoom, mucExtension.jid, mucExtension.msgId, true);

                                    context.sendBroadcast(new Intent("com.welsanor.hkbu.chat.log.did.fetch"));
                                } else if (mucExtension.action == MucPacketExtension.Action.LEAVE) {
                                    // a room that is not loaded has nothing to leave or delete
                                    if (!fromLocal && HKBUService.getInstance().findRoom(mucExtension.jid) != null) {
                                        // A leave requested by another session: the room is left,
                                        // removed from the service and from the database, and a
                                        // local broadcast reports the room ID with success true.
                                        // The packet ends here even when nothing was done.
                                        ChatRoom chatRoom = HKBUService.getInstance().findRoom(mucExtension.jid);
                                        try {
                                            if (chatRoom.chat != null) chatRoom.chat.leave();
                                        } catch (SmackException.NotConnectedException e) {
                                            e.printStackTrace();
                                        }
                                        HKBUService.getInstance().removeRoom(chatRoom);
                                        ChatDatabase.getInstance(HKBUService.getInstance()).deleteRoom(chatRoom);
                                        Intent intentBroadCast = new Intent("com.welsanor.hkbu.broadcast.did.leave.room");
                                        intentBroadCast.putExtra("com.welsanor.hkbu.broadcast.key.room.id", chatRoom.roomId);
                                        intentBroadCast.putExtra("com.welsanor.hkbu.broadcast.key.success", true);
                                        LocalBroadcastManager.getInstance(context).sendBroadcast(intentBroadCast);
                                    }
                                    wakeLock.release();
                                    return;
                                }
                            }
                        } else if (ext instanceof AttachmentExtension) {
                            toastEnabled = true;

                            AttachmentExtension attachmentExtension = (AttachmentExtension) ext;
                            // A received attachment is marked completed and attached to the item.
                            // shouldPlayTone is cleared so the end of the method does not replace
                            // the item's body with the stanza body; the item is still saved
                            // because it has a file attachment.
                            attachmentExtension.completed = true;
                            message_item.fileAttachment = attachmentExtension;

                            shouldPlayTone = false;

                            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                            boolean roamingAttchment = sp.getBoolean(context.getString(R.string.settings_roaming_attachment) + "-roaming", false);
                            boolean connectionAttchment = sp.getBoolean(context.getString(R.string.settings_connection_attachment), true);

                            // A download starts at once for images, or items already marked
                            // downloaded, when the connection allows it. That means neither
                            // roaming nor mobile, roaming with the roaming setting on (default
                            // false), or mobile with the mobile setting on (default true).
                            // Example: roaming and mobile both true, roaming setting off, mobile
                            // setting on; the third clause holds and the download starts.
                            if ((message_item.isImage() || message_item.isDownloaded())
                                    && (!NetworkUtils.isRoaming(context) && !NetworkUtils.isMobile(context)
                                    || NetworkUtils.isRoaming(context) && roamingAttchment
                                    || NetworkUtils.isMobile(context) && connectionAttchment)) {
                                new FileDownloadTask(message_item, connection, null, true).execute();
                            }
                        } else if (ext instanceof HotlineExtension) {
                            // Hotline messages from this session skip this block but still reach
                            // the end of the method with the default item.
                            if (!fromLocal) {
                                HotlineExtension hotlineExtension = (HotlineExtension) ext;

                                // The item takes its body and attachment from the extension, and
                                // both the toast and the later body copy are turned off.
                                message_item.groupInfo = hotlineExtension;
                                message_item.body = message_item.groupInfo.body;
                                message_item.fileAttachment = message_item.groupInfo.attachment;

                                shouldPlayTone = false;
                                toastEnabled = false;
                                // When the hotline party is a buddy, incoming flags 1 and 3 become
                                // a status message. The outgoing switch has only a default case
                                // and changes nothing.
                                if (HKBUService.getInstance().userData.hasBuddy(hotlineExtension)) {
                                    if (incoming) {
                                        if (message_item.groupInfo.flag == 1 || message_item.groupInfo.flag == 3) {
                                            message_item.attachment = new HotlineStatusMessage(from, message_item.groupInfo.flag);
                                        }
                                    } else {
                                        switch (hotlineExtension.flag) {
                                            default:
                                                break;
                                        }
                                    }
                                } else {
                                    // Otherwise this side keeps the case records. For flags 0 and
                                    // 2, a sender who is not an occupant for the agent is taken as
                                    // the student. A stored flag of -1 for this agent and student
                                    // means no case exists yet, so the case number starts as this
                                    // message's ID; otherwise the stored case ID is used. The
                                    // switch below replaces it in every branch that keeps the
                                    // message.
                                    if (hotlineExtension.flag == 0 || hotlineExtension.flag == 2) {
                                        if (!HKBUService.getInstance().userData.hasOccupant(from, hotlineExtension.agentId)) {
                                            hotlineExtension.student = from;
                                        }
                                    }
                                    int iHotline = chatDatabase.getHotlineFlagForStudent(hotlineExtension.agentId, hotlineExtension.student);
                                    MessageItem previousItemNew = chatDatabase.getLastHotlineMessageForStudent(hotlineExtension.agentId, hotlineExtension.student);
                                    if (iHotline == -1) {
                                        hotlineExtension.caseNumber = messageId;
                                    } else {
                                        hotlineExtension.caseNumber = chatDatabase.getHotlineCaseId(hotlineExtension.agentId, hotlineExtension.student);
                                    }
                                    message_item.groupInfo = hotlineExtension;


                                    // Per flag: 0 opens or continues a case; 1 is kept only from
                                    // an occupant; 2 is kept when an occupant's copy is outgoing
                                    // or a non-occupant writes in; 3 is kept only when it is
                                    // outgoing from an occupant; any other flag is not saved.
                                    // Branches that set shouldSave to true cancel a false set
                                    // earlier by another extension.
                                    switch (message_item.groupInfo.flag) {
                                        case 0:
                                            if (HKBUService.getInstance().userData.hasOccupant(from, hotlineExtension.agentId)) {
                                                if (!incoming) {
                                                    message_item.groupInfo.caseId = "";
                                                    if (previousItemNew != null)
                                                        message_item.groupInfo.caseNumber = previousItemNew.groupInfo.caseNumber;
                                                    else {
                                                        message_item.groupInfo.caseNumber = messageId;
                                                    }
                                                } else {
                                                    message_item.groupInfo.caseId = "";

                                                    message_item.groupInfo.caseNumber = messageId;

                                                    shouldSave = true;
                                                }
                                            } else {
                                                message_item.groupInfo.student = from;
                                                // Example: the previous item for this agent and
                                                // student had flag 0 and case "m1", so this message
                                                // joins "m1". If the previous one had flag 2, or
                                                // there is none, the case number becomes this
                                                // message's ID.
                                                if (previousItemNew != null && previousItemNew.groupInfo.flag == 0) {
                                                    // continue the case of the previous message
                                                    message_item.groupInfo.caseNumber = previousItemNew.groupInfo.caseNumber;
                                                } else {
                                                    message_item.groupInfo.caseNumber = messageId;
                                                }
                                            }
                                            break;
                                        case 1:
                                            if (HKBUService.getInstance().userData.hasOccupant(from, hotlineExtension.agentId)) {
                                                message_item.groupInfo.caseId = from;
                                                if (previousItemNew != null)
                                                    message_item.groupInfo.caseNumber = previousItemNew.groupInfo.caseNumber;
                                                else
                                                    message_item.groupInfo.caseNumber = messageId;
                                            } else {
                                                shouldSave = false;
                                            }
                                            break;
                                        case 2:
                                            if (HKBUService.getInstance().userData.hasOccupant(from, hotlineExtension.agentId)) {
                                                if (!incoming) {
                                                    message_item.groupInfo.caseId = from;
                                                    if (previousItemNew != null)
                                                        message_item.groupInfo.caseNumber = previousItemNew.groupInfo.caseNumber;
                                                    else
                                                        message_item.groupInfo.caseNumber = messageId;
                                                } else {
                                                    shouldSave = false;
                                                }
                                            } else {
                                                message_item.groupInfo.student = from;

                                                message_item.groupInfo.caseId = myAccountJid;
                                                if (previousItemNew != null)
                                                    message_item.groupInfo.caseNumber = previousItemNew.groupInfo.caseNumber;
                                                else
                                                    message_item.groupInfo.caseNumber = messageId;

                                                shouldSave = true;
                                            }
                                            break;
                                        case 3:
                                            if (HKBUService.getInstance().userData.hasOccupant(from, hotlineExtension.agentId)) {
                                                if (!incoming) {
                                                    message_item.groupInfo.caseId = myAccountJid;
                                                    if (previousItemNew != null)
                                                        message_item.groupInfo.caseNumber = previousItemNew.groupInfo.caseNumber;
                                                    else
                                                        message_item.groupInfo.caseNumber = messageId;
                                                } else {
                                                    shouldSave = false;
                                                }
                                            } else {
                                                shouldSave = false;
                                            }
                                            break;
                                        default:
                                            shouldSave = false;
                                            break;
                                    }
                                }
                            }
                        } else if (ext instanceof BlockPacketExtension) {
                            // toastEnabled is cleared, which also keeps the IM-block check below
                            // from dropping this notice.
                            toastEnabled = false;

                            BlockPacketExtension blockPacketExtension = (BlockPacketExtension) ext;

                            // The ID depends only on blockedMid, so repeated notices about the
                            // same block share one ID.
                            message_item.messageId = "block" + blockPacketExtension.blockedMid;
                            message_item.body = blockPacketExtension.body;

                            message_item.attachment = new BlockSystemMessage(blockPacketExtension.body);
                        } else if (ext instanceof ScreenSharingExtension) {
                            // Screen-sharing messages keep the toast and carry the session ID and
                            // state as the attachment.
                            toastEnabled = true;

                            ScreenSharingExtension extension = (ScreenSharingExtension) ext;
                            message_item.attachment = new ScreenSharingMessage(extension.sessionId, extension.state);
                        } else if (ext instanceof AvatarPacketExtension) {
                            // The avatar notice names the room member who sent it.
                            message_item.attachment = new AvatarSystemMessage(context, groupJidSender, false);
                        } else if (ext instanceof GroupExtension) {
                            // Group membership events set message_item's attachment or start room
                            // fetches; see handleGroupExtension.
                            handleGroupExtension(message, ext, from, message_item, groupJidSender);
                        } else if (ext instanceof CommandExtension && (JidUtils.getBareJid(fromWithResource).equals(myAccountJid)
                                || JidUtils.getBareJid(fromWithResource).equals(connection.getServiceName())
                                || JidUtils.getBareJid(fromWithResource).equalsIgnoreCase("serverAck@" + connection.getServiceName())
                                || message.getType() == Message.Type.groupchat
                                && ((CommandExtension) ext).getCommandType() == CommandExtension.CommandType.UPDATE_GROUP)) {
                            // Received command: obeyed only from the server, the user's own sessions, or a
                            // group telling its members to reload it
                            Log.d("fearless", "CommandExtention received.");
                            CommandExtension commandExtension = (CommandExtension) ext;
                            CommandExtension.CommandType commandType = commandExtension.getCommandType();
                            // A command whose type could not be read (null) is ignored.
                            if (commandType != null) {
                                switch (commandType) {
                                    case UPDATE_PHONEBOOK:
                                        Log.d("PacketReceivedListener", "Updating phonebook in command extension");
                                        // A phonebook refresh follows the attachment settings. It
                                        // is skipped while roaming with the roaming setting off,
                                        // or on mobile data with the mobile setting off. Example:
                                        // roaming allowed but mobile not, on a roaming mobile
                                        // link; the else-if applies and nothing is fetched.
                                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                                        boolean roamingAttchment = sp.getBoolean(context.getString(R.string.settings_roaming_attachment) + "-roaming", false);
                                        boolean connectionAttchment = sp.getBoolean(context.getString(R.string.settings_connection_attachment), true);

                                        boolean downloadableViaEmebdded = true;

                                        if (!roamingAttchment && NetworkUtils.isRoaming(context)) {
                                            downloadableViaEmebdded = false;
                                        } else if (!connectionAttchment && NetworkUtils.isMobile(context)) {
                                            downloadableViaEmebdded = false;
                                        }

                                        if (downloadableViaEmebdded) {
                                            ContactDatabase.getInstance(context).updatePhonebook(HKBUService.getInstance().session.getPhonebookVersion());

                                            ContactSyncThread.getInstance(context).startRefetch(false);
                                        }
                                        break;
                                    case UPDATE_BLOCKLIST:
                                        fetchBlocklist();
                                        break;
                                    case UPDATE_BROADCAST_LIST:
                                        fetchBroadcastList();
                                        break;
                                    case UPDATE_EXTRA:
                                        fetchExtraInfo();
                                        break;
                                    case UPDATE_PERMISSION:
                                        fetchPermissions();
                                        break;
                                    // The room's own address (from) selects the room to refresh.
                                    case UPDATE_GROUP:
                                        loadGroupRooms(from);
                                        break;
                                    // JOIN_GROUP and LEAVE_GROUP carry the room JID as the command
                                    // content.
                                    case JOIN_GROUP:
                                        CommandExtension joinCommandExtension = (CommandExtension) ext;
                                        joinGroupRooms(joinCommandExtension.getContent());
                                        break;
                                    case LEAVE_GROUP:
                                        CommandExtension leaveCommandExtension = (CommandExtension) ext;
                                        leaveRoom(leaveCommandExtension.getContent());
                                        break;
                                    case UPDATE_AVATAR:
                                        // Avatar updates are obeyed only in normal messages. The
                                        // content is turned into a full address before reloading,
                                        // and a broadcast tells views to redraw.
                                        if (message.getType() == Message.Type.normal) {
                                            String jidFromAvatar = HKBUService.toFullAddress(((CommandExtension) ext).getContent());

                                            HKBUService.getInstance().reloadAvatar(jidFromAvatar, true);
                                            Intent intent = new Intent("attachmentDownloadFinished");
                                            HKBUService.getInstance().sendBroadcast(intent);
                                        }
                                        break;
                                    // After signing out, the rest of the method still runs for
                                    // this packet, because the login check happens only on entry.
                                    case LOGOUT: {
                                        if (HKBUService.getInstance() != null) {
                                            HKBUService.getInstance().signOut(true);
                                        }
                                    }
                                    break;
                                }
                            }
                        }

                        // Logged once for every non-null extension.
                        Log.v(TAG, "from is " + from + " selfjid is " + myFullJid);
                    }
                }
            }

            // skip messages from blocked contacts
            if (HKBUService.getInstance().userData.isImBlocked(from) && toastEnabled) {
                wakeLock.release();
                return;
            }

            // A one-to-one sender with no cached avatar has their vCard loaded so an avatar can be
            // shown.
            if (message.getType() == Message.Type.chat && AvatarLoader.getCachedAvatar(from) == null) {
                HKBUService.getInstance().loadVCard(from);
            }

            // The receipt is a normal message to from. It carries the ID without any DUPLICATE-
            // prefix, so the sender can match it with the message it sent. A send failure is only
            // logged.
            if (requiresDeliveryReceipt) {
                Message deliveryMessage = new Message(from, Message.Type.normal);
                String idForDelivery = messageId;
                if (idForDelivery.startsWith("DUPLICATE-")) {
                    idForDelivery = idForDelivery.substring("DUPLICATE-".length());
                }
                deliveryMessage.addExtension(new DeliveryReceipt(idForDelivery));

                try {
                    connection.sendPacket(deliveryMessage);
                } catch (SmackException.NotConnectedException e) {
                    e.printStackTrace();
                }
            }

            // The stanza body becomes the item's body only when no branch turned the tone off. A
            // non-group message this session sent to itself and still marked incoming gets a
            // "uniquemaker-" prefix, so "x1" becomes "uniquemaker-x1" and its ID differs from the
            // one it was sent with.
            if (shouldPlayTone && message.getBody() != null && message_item != null) {
                if (message.getType() != Message.Type.groupchat && fromWithResource.equals(myFullJid) && incoming) {
                    message_item.messageId = "uniquemaker-" + message_item.messageId;
                }
                message_item.body = message.getBody();
            }

            boolean isSaved = false;

            // incoming and groupJid are written last, so they override values set by branches;
            // groupJid is null for one-to-one chats. An item is stored only if it has text,
            // hotline info, a file or an attachment, so an item with only an empty body is never
            // saved.
            if (message_item != null && shouldSave) {
                message_item.incoming = incoming;
                message_item.groupJid = groupChatJid;

                if (ValueChecks.isNotEmpty(message_item.body)
                        || message_item.groupInfo != null
                        || message_item.fileAttachment != null
                        || message_item.attachment != null)
                    isSaved = chatDatabase.saveMessage(message_item);
            }


            // The list refresh runs whether or not anything was saved. The visible fragment
            // decides which single list reloads.
            if (LinphoneActivity.getInstance() != null) {
                LinphoneActivity.getInstance().refreshUnreadTitle();
            }
            if (LinphoneActivity.getInstance() != null) {
                if (LinphoneActivity.getInstance().currentFragment instanceof ChatListFragment) {
                    Log.v(TAG, "Reload ChatsList");
                    LinphoneActivity.getInstance().reloadChatList();
                } else if (LinphoneActivity.getInstance().currentFragment instanceof PublicChatsListFragment) {
                    Log.v(TAG, "Reload PublicGroupsList");
                    LinphoneActivity.getInstance().reloadPublicGroups();
                } else if (LinphoneActivity.getInstance().currentFragment instanceof HotlineStudentListFragment) {
                    Log.v(TAG, "Reload HotlineStudentList");
                    LinphoneActivity.getInstance().reloadStudentHotlines();
                } else if (LinphoneActivity.getInstance().currentFragment instanceof HotlineAgentListFragment) {
                    Log.v(TAG, "Reload HotlineAgentList");
                    LinphoneActivity.getInstance().reloadAgentCases();
                } else if (LinphoneActivity.getInstance().currentFragment instanceof ChatsListFragment) {
                    Log.v(TAG, "Reload PrivateGroupList");
                    LinphoneActivity.getInstance().reloadPrivateGroups();
                }
            }

            // A notification is shown only for items that were actually saved and are incoming.
            // withTone comes from the unread extension, where "1" means true; without that
            // extension the item keeps its default.
            if (isSaved && incoming) {
                if (packetExtension != null) {
                    message_item.withTone = packetExtension.getValue("withTone").equals("1");
                }

                HKBUService.getInstance().showMessageNotification(message_item);
            }

            // Makes sure the sender has a stored vCard. groupJidSender is the room member for
            // group chats and falls back to from otherwise. A missing card triggers a user-info
            // request with a JSON array of the local part: "alice@host" sends jids=["alice"], and
            // the object under "alice" in the reply is loaded into a new contact and stored.
            // Request errors are ignored.
            if (HKBUService.getInstance() != null && HKBUService.getInstance().session != null) {
                if (groupJidSender == null) {
                    groupJidSender = from;
                }

                if (groupJidSender != null && groupJidSender.length() > 0) {
                    if (chatDatabase.getVCard(groupJidSender) == null) {
                        final VCardContact contact = new VCardContact();

                        final String username = JidUtils.getLocalPart(groupJidSender);
                        ArrayList<String> usernames = new ArrayList<String>();
                        usernames.add(username);
                        JSONArray usernameJSON = new JSONArray(usernames);

                        Map<String, String> param = new HashMap<>();
                        param.put("jids", usernameJSON.toString());

                        final String jid = groupJidSender;

                        UChatApiRequest request = new UChatApiRequest(HKBUService.getInstance().session, UChatApiRequest.ApiAction.GetUserInfo, param, new ApiCallbacks.ApiSuccessListener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                try {
                                    JSONObject data = response.getJSONObject(username);
                                    contact.loadFromJson(data, jid);
                                    chatDatabase.updateVCard(contact);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }, new ApiCallbacks.ApiErrorListener() {
                            @Override
                            public void onError(ApiError error) {

                            }
                        });
                        HKBUService.getInstance().session.addRequest(request);
                    }
                }
            }

            // Sent at the end of every packet that got this far, whatever was stored.
            context.sendBroadcast(new Intent("com.welsanor.hkbu.chat.log.did.fetch"));

            wakeLock.release();
        } catch (RuntimeException e) {
            // a packet that fails to be handled gives the wake lock back too
            wakeLock.release();
            throw e;
        }
    }

    /**
     * Fetches additional information for our user
     */
    private void fetchExtraInfo() {
        // Requests only the "extra" part of the initialization data for this user's SSO ID. On
        // success the service keeps the value and a local broadcast tells listeners.
        // fetchBlocklist, fetchBroadcastList and fetchPermissions follow the same pattern for
        // their own parts.
        Map<String, String> params = new HashMap<>();
        params.put("partial", "extra");
        params.put("jid", HKBUService.getInstance().getSsoId());

        UChatApiRequest request = new UChatApiRequest(HKBUService.getInstance().session, UChatApiRequest.ApiAction.Initialize, params, new ApiCallbacks.ApiSuccessListener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.v("PacketReceivedListener", response.toString());
                try {
                    if (response.getBoolean("success")) {
                        HKBUService.getInstance().setExtra(response.get("extra"));
                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.welsanor.hkbu.extra.did.update"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new ApiCallbacks.ApiErrorListener() {
            @Override
            public void onError(ApiError error) {
                AppLogger.error("PacketReceivedListener", "Error: " + error.getMessage());
            }
        });
        HKBUService.getInstance().session.addRequest(request);
    }

    /**
     * Looks up a room on the server by the local part of newRoom.roomId. The reply arrives later
     * and is ignored if the user has logged out by then.
     */
    private void fetchRoomInfo(final ChatRoom newRoom, final String jid, final String msgID, final boolean sendToChatList) {
        Map<String, String> options = new HashMap<String, String>();
        String roomName = JidUtils.getLocalPart(newRoom.roomId);
        options.put("muc_room", roomName);

        UChatApiRequest request = new UChatApiRequest(HKBUService.getInstance().session, UChatApiRequest.ApiAction.GetGroupChatInfo, options, new ApiCallbacks.ApiSuccessListener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.v("GetGroupChatInfo", response.toString());
                if (HKBUService.getInstance().isLoggedIn()) {
                    try {
                        if (response.getBoolean("success")) {

                            JSONArray dataObject = response.getJSONArray("list");
                            if (dataObject != null && dataObject.length() > 0) {
                                // The last entry of the returned list is used, so three entries
                                // give index 2; an empty list never reaches this line. The server
                                // copy is what the database stores, while newRoom is what gets
                                // added to the service.
                                ChatRoom newChatRoom = HKBUService.getInstance().roomFromJson(dataObject.getJSONObject(dataObject.length() == 0 ? 0 : dataObject.length() - 1));

                                ChatDatabase.getInstance(context).saveOrUpdateRoom(newChatRoom);
                                // Only announced joins add the room and join it with jid and
                                // msgID. Refresh calls pass empty strings and only update the
                                // database.
                                if (sendToChatList) {
                                    HKBUService.getInstance().addRoom(newRoom);
                                    HKBUService.getInstance().joinAnnouncedRoom(jid, msgID);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, new ApiCallbacks.ApiErrorListener() {
            @Override
            public void onError(ApiError error) {

            }
        });
        HKBUService.getInstance().session.addRequest(request);
    }

    private void fetchBlocklist() {
        Map<String, String> params = new HashMap<>();
        // On success the returned array replaces the service's blocklist. A reply without that key
        // raises JSONException from getJSONArray, which is only logged.
        params.put("partial", "blocklist");
        params.put("jid", HKBUService.getInstance().getSsoId());

        UChatApiRequest request = new UChatApiRequest(HKBUService.getInstance().session, UChatApiRequest.ApiAction.Initialize, params, new ApiCallbacks.ApiSuccessListener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.v("PacketReceivedListener", response.toString());
                try {
                    if (response.getBoolean("success")) {
                        JSONArray blocklistObject = response.getJSONArray("blocklist");
                        if (blocklistObject != null) {
                            HKBUService.getInstance().setBlocklist(blocklistObject);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new ApiCallbacks.ApiErrorListener() {
            @Override
            public void onError(ApiError error) {
                AppLogger.error("PacketReceivedListener", "Error: " + error.getMessage());
            }
        });
        HKBUService.getInstance().session.addRequest(request);
    }

    private void fetchBroadcastList() {
        Map<String, String> params = new HashMap<>();
        // On success the returned array replaces the service's broadcast lists; missing keys are
        // only logged.
        params.put("partial", "broadcastlist");
        params.put("jid", HKBUService.getInstance().getSsoId());

        UChatApiRequest request = new UChatApiRequest(HKBUService.getInstance().session, UChatApiRequest.ApiAction.Initialize, params, new ApiCallbacks.ApiSuccessListener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.v("PacketReceivedListener", response.toString());
                try {
                    if (response.getBoolean("success")) {
                        JSONArray broadcastListObject = response.getJSONArray("broadcastlist");
                        if (broadcastListObject != null) {
                            HKBUService.getInstance().setBroadcastLists(broadcastListObject);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new ApiCallbacks.ApiErrorListener() {
            @Override
            public void onError(ApiError error) {
                AppLogger.error("PacketReceivedListener", "Error: " + error.getMessage());
            }
        });
        HKBUService.getInstance().session.addRequest(request);
    }

    private void fetchPermissions() {
        Map<String, String> params = new HashMap<>();
        // On success the returned object is handed to the service as the new permissions; missing
        // keys are only logged.
        params.put("partial", "permission");
        params.put("jid", HKBUService.getInstance().getSsoId());

        UChatApiRequest request = new UChatApiRequest(HKBUService.getInstance().session, UChatApiRequest.ApiAction.Initialize, params, new ApiCallbacks.ApiSuccessListener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.v("PacketReceivedListener", response.toString());
                try {
                    if (response.getBoolean("success")) {
                        JSONObject permissionObject = response.getJSONObject("permission");
                        if (permissionObject != null) {
                            HKBUService.getInstance().setPermissions(permissionObject);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new ApiCallbacks.ApiErrorListener() {
            @Override
            public void onError(ApiError error) {
                AppLogger.error("PacketReceivedListener", "Error: " + error.getMessage());
            }
        });
        HKBUService.getInstance().session.addRequest(request);
    }

    /**
     * Refreshes every room record the server returns for the room's local part, without joining.
     * Records go to this listener's current chatDatabase.
     */
    private void loadGroupRooms(final String from) {
        Map<String, String> options = new HashMap<String, String>();
        options.put("muc_room", JidUtils.getLocalPart(from));

        UChatApiRequest request = new UChatApiRequest(HKBUService.getInstance().session, UChatApiRequest.ApiAction.GetGroupChatInfo, options, new ApiCallbacks.ApiSuccessListener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.v("PacketReceivedListener", response.toString());
                if (HKBUService.getInstance().isLoggedIn()) {
                    try {
                        if (response.getBoolean("success")) {

                            JSONArray dataObject = response.getJSONArray("list");
                            if (dataObject != null) {
                                for (int i = 0; i < dataObject.length(); i++) {
                                    JSONObject chat = dataObject.getJSONObject(i);
                                    ChatRoom newRoom = HKBUService.getInstance().roomFromJson(chat);
                                    chatDatabase.saveOrUpdateRoom(newRoom);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, new ApiCallbacks.ApiErrorListener() {
            @Override
            public void onError(ApiError error) {
                AppLogger.error("PacketReceivedListener", "Error: " + error.getMessage());
            }
        });
        HKBUService.getInstance().session.addRequest(request);
    }

    /**
     * Like loadGroupRooms, but each returned room is also joined on this connection before it is
     * stored with its chat attached.
     */
    private void joinGroupRooms(final String from) {
        Map<String, String> options = new HashMap<String, String>();
        options.put("muc_room", JidUtils.getLocalPart(from));

        UChatApiRequest request = new UChatApiRequest(HKBUService.getInstance().session, UChatApiRequest.ApiAction.GetGroupChatInfo, options, new ApiCallbacks.ApiSuccessListener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.v("PacketReceivedListener", response.toString());
                if (HKBUService.getInstance().isLoggedIn()) {
                    try {
                        if (response.getBoolean("success")) {

                            JSONArray dataObject = response.getJSONArray("list");
                            if (dataObject != null) {
                                for (int i = 0; i < dataObject.length(); i++) {
                                    JSONObject chat = dataObject.getJSONObject(i);
                                    ChatRoom newRoom = HKBUService.getInstance().roomFromJson(chat);
                                    MultiUserChat chatMUC = MultiUserChatManager.getInstanceFor(connection).getMultiUserChat(newRoom.roomId);
                                    try {
                                        // maxChars 0 asks the room for no history on join, and the
                                        // join waits up to 120000 ms (two minutes) for a reply.
                                        // The user's full JID is the nickname, matching how
                                        // processPacket reads room senders. A failed join is only
                                        // logged, and the room is still stored with its chat
                                        // object.
                                        DiscussionHistory historySettings = new DiscussionHistory();
                                        historySettings.setMaxChars(0);
                                        chatMUC.join(HKBUService.getFullJidWithResource(), null, historySettings, 120000L);
                                    } catch (XMPPException e) {
                                        e.printStackTrace();
                                    } catch (SmackException.NotConnectedException e) {
                                        e.printStackTrace();
                                    } catch (SmackException.NoResponseException e) {
                                        e.printStackTrace();
                                    }
                                    newRoom.chat = chatMUC;
                                    chatDatabase.saveOrUpdateRoom(newRoom);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, new ApiCallbacks.ApiErrorListener() {
            @Override
            public void onError(ApiError error) {
                AppLogger.error("PacketReceivedListener", "Error: " + error.getMessage());
            }
        });
        HKBUService.getInstance().session.addRequest(request);
    }

    /**
     * Takes the room from the database. Only a stored room with no chat attached is left, through
     * a fresh chat from the manager, and then removed from the service and deleted. A room that
     * already has a chat, or is not stored, is not touched.
     */
    private void leaveRoom(String room_jid) {
        ChatRoom room = chatDatabase.getRoom(room_jid);
        if (room != null) {
            if (room.chat == null) {
                room.chat = MultiUserChatManager.getInstanceFor(connection).getMultiUserChat(room_jid);
                try {
                    room.chat.leave();
                } catch (SmackException.NotConnectedException e) {
                    e.printStackTrace();
                }

                HKBUService.getInstance().removeRoom(room);
                ChatDatabase.getInstance(HKBUService.getInstance()).deleteRoom(room);
            }
        }
    }

    /**
     * to is the room member the event concerns (groupJidSender). from is the room for group
     * messages, or the inviting contact for normal ones.
     */
    private void handleGroupExtension(Message message, ExtensionElement ext, String from, MessageItem message_item, String to) {
        Log.d("GroupPacketExtension", message.toString());
        final GroupExtension groupExtension = (GroupExtension) ext;
        GroupExtension.GroupAction action = groupExtension.getAction();
        if (message.getType() == Message.Type.groupchat) {
            ArrayList<String> memberList;
            // A room invite lists the new members. If the user is not among them, the room is only
            // refreshed from the server, with no join. The item gets an invite notice that lists
            // them.
            if (action == GroupExtension.GroupAction.INVITE) {
                ChatRoom room = HKBUService.getInstance().findRoom(from);
                if (room == null) {
                    return;
                }

                memberList = groupExtension.getMembers();
                if (!memberList.contains(HKBUService.getBareJid())) {
                    fetchRoomInfo(room, "", "", false);
                }

                message_item.attachment = new GroupSystemMessage(context, GroupExtension.GroupAction.INVITE, memberList, to);
            } else if (action == GroupExtension.GroupAction.LEAVE) {
                // The user's own leave is not announced. For anyone else, the room is refreshed
                // only if the leaver is a stored participant, matched by exact JID.
                if (to.equals(HKBUService.getBareJid()))
                    return;

                ChatRoom room = HKBUService.getInstance().findRoom(from);
                if (room == null) {
                    return;
                }
                // refresh the room if the leaving contact is one of its participants
                for (VCardContact contact : room.participants) {
                    if (contact.vcard.getJabberId().equals(to)) {
                        fetchRoomInfo(room, "", "", false);
                        break;
                    }
                }

                message_item.attachment = new GroupSystemMessage(context, GroupExtension.GroupAction.LEAVE, null, to);
            }
            // Both broadcasts are skipped when one of the early returns above fires.
            context.sendBroadcast(new Intent("com.welsanor.hkbu.broadcast.group.did.update"));
            context.sendBroadcast(new Intent("com.welsanor.hkbu.chat.log.did.fetch"));
        } else if (message.getType() == Message.Type.normal) {
            // A direct invite from the user's own account is ignored. The first member entry is
            // the room address. The room is built with the user as sole participant, taken off the
            // pending list, and passed to fetchRoomInfo with the invite's message ID, so it is
            // stored, added and joined when the reply arrives. An invite with no members does
            // nothing.
            if (from.equals(HKBUService.getBareJid()))
                return;
            if (action == GroupExtension.GroupAction.INVITE) {
                ArrayList<String> participants = groupExtension.getMembers();
                if (participants.size() != 0) {
                    ChatRoom room = new ChatRoom();
                    room.roomId = MultiUserChatManager.getInstanceFor(connection).getMultiUserChat(participants.get(0)).getRoom();
                    room.participants = new ArrayList<>();
                    VCardContact contact = new VCardContact();
                    contact.vcard = new VCard();
                    contact.vcard.setJabberId(HKBUService.getInstance().getOwnJid());
                    room.participants.add(contact);
                    if (HKBUService.getInstance().getPendingGroupJids().contains(room.roomId)) {
                        HKBUService.getInstance().getPendingGroupJids().remove(room.roomId);
                    }

                    fetchRoomInfo(room, participants.get(0), groupExtension.getMessageId(), true);

                    Log.e("AutoAcceptInvitationListener", "room joined");
                    // The chat list reloads right away, before the asynchronous room fetch has
                    // finished.
                    if (LinphoneActivity.getInstance() != null && LinphoneActivity.getInstance().currentScreen == AppScreen.CHATSLIST) {
                        // reload list if chat room is displayed
                        LinphoneActivity.getInstance().reloadChatList();
                    }
                }
            }
        }
    }
}
