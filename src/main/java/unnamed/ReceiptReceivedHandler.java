/*
 * Handles XMPP delivery receipts. It tells the two kinds apart by the sender's local part. A
 * receipt from "serverAck" marks the message delivered, broadcasts that, and may update the stored
 * last-message record for chats or groups. Any other receipt marks the message received by the
 * remote side and broadcasts that instead.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smackx.receipts.ReceiptReceivedListener;
import org.linphone.HKBUService;

public class ReceiptReceivedHandler implements ReceiptReceivedListener {

    private ChatDatabase messageStore;
    private Context context;

    public ReceiptReceivedHandler(ChatDatabase messageStore, Context context) {
        this.messageStore = messageStore;
        this.context = context;
    }

    @Override
    public void onReceiptReceived(String fromJid, String toJid, String msgId, Stanza packet) {
        Log.d("MessageReceiptReceivedListener", "Got receipt, from " + fromJid + ", message id " + msgId);
        String localPart = JidUtils.getLocalPart(fromJid);
        // A sender local part of exactly "serverAck" means the server acknowledged the message.
        // Anything else is treated as the remote client's receipt.
        if (localPart.equals("serverAck")) {
            messageStore.markDelivered(msgId);
            Intent intent = new Intent("com.welsanor.hkbu.broadcast.message.is.delivered");
            intent.putExtra("com.welsanor.hkbu.message.id", msgId);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            MessageItem msg = ChatDatabase.getInstance(context).getMessage(msgId);
            if (msg != null) {
                String from = msg.fromJid;
                // A message counts as a group message when its fromJid contains "@conference".
                // This chooses which last-message record is read and saved.
                boolean isGroup = from.contains("@conference");
                Map<String, Object> lastMessage = HKBUService.getInstance().loadLastMessage(isGroup);
                // The record is replaced only when none is stored, or when this message's
                // timestamp is strictly later than the stored timeStamp. A message with an equal
                // time keeps the old record.
                if (lastMessage == null || (lastMessage != null && msg.getTimestamp().getTime() > (Long) lastMessage.get("timeStamp"))) {
                    String owner = HKBUService.getInstance().getOwnJid();
                    String newMsgId = msg.messageId;

                    if(newMsgId != null){
                        // The "DUPLICATE-" prefix is stripped before saving. For example,
                        // "DUPLICATE-abc" is stored as "abc".
                        if(newMsgId.startsWith("DUPLICATE-")){
                            newMsgId = newMsgId.substring("DUPLICATE-".length());
                        }
                        long timeStamp = msg.getTimestamp().getTime();
                        Map<String, Object> messageObj = new HashMap<String, Object>();
                        messageObj.put("owner", owner);
                        messageObj.put("msgId", newMsgId);
                        messageObj.put("timeStamp", timeStamp);
                        HKBUService.getInstance().saveLastMessage(messageObj, isGroup);
                    }
                }
            }

        } else {

            // This branch covers receipts from the other party. It changes only the stored state
            // and the broadcast, and leaves the last-message record alone.
            messageStore.markReceivedByRemote(msgId);
            Intent intent = new Intent("com.welsanor.hkbu.broadcast.message.is.received.by.remote");
            intent.putExtra("com.welsanor.hkbu.message.id", msgId);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

        }
    }
}
