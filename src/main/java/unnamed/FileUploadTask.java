/*
 * Runs one attachment send in three AsyncTask phases that share the attachment and message fields.
 * onPreExecute, on the main thread, builds the AttachmentExtension and MessageItem, addresses them
 * for the chat mode, stores the row and shows it. doInBackground streams the multipart body and
 * records the returned file id on the attachment. onPostExecute sends the message through
 * ChatWindow or PresenceManager and then updates the stored row or marks it failed. The mode is
 * chosen in the same order throughout: broadcast first when sending, then hotline agent, hotline
 * student, group, and finally one-to-one.
 */
package unnamed;

import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.welsanor.hkbu.chat.xmpp.ChatWindow;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.json.JSONObject;
import org.linphone.HKBUService;

/**
 * Sends one file from the chat window: shows and stores its row at once, uploads the file to the
 * backend (action uploadFile, a multipart POST to https://host/im/api_HTTP.php with the file in
 * the part "file"; the reply's "fid" names the stored file), then sends the attachment message the
 * way the window sends text in its mode. Progress goes to HKBUService.getTransferProgress() and the
 * "attachmentUpdate" broadcast; a failed upload marks the row Failed so it can be resent.
 */
public class FileUploadTask extends AsyncTask<Void, Integer, Boolean> {

    private static final String TAG = "FileUploadTask";
    static final String UPLOAD_ACTION = "uploadFile";

    private final File file;
    private final String jid;
    private final XMPPConnection connection;
    private final ChatWindow window;
    /**
     * When several flags are set, hotline agent wins over hotline student, which wins over group.
     */
    private final boolean isGroup;
    private final boolean isHotlineStudent;
    private final boolean isHotlineAgent;
    private final ChatRoom mucRoom;
    private final int attachmentType;
    /**
     * When set, the upload sends "thumbnail"="1" and the attachment also gets the file as its
     * local file.
     */
    private final boolean thumbnail;

    /**
     * Generated in onPreExecute and used for the whole task as packet id, progress-map key and
     * database key.
     */
    private String messageId;
    private AttachmentExtension attachment;
    private MessageItem message;
    /**
     * Set only for hotline students, and reused as the recipient when the message is sent.
     */
    private String hotlineRecipient;
    /**
     * Time of the last forwarded progress; it starts at 0, so the first update always passes.
     */
    private long lastUpdateTime;
    /**
     * Reason for the latest failure, logged in onPostExecute.
     */
    private String error;

    public FileUploadTask(File file, String jid, XMPPConnection connection, ChatWindow window, boolean isGroup,
                          boolean isHotlineStudent, boolean isHotlineAgent, ChatRoom mucRoom, int attachmentType,
                          boolean thumbnail) {
        this.file = file;
        this.jid = jid;
        this.connection = connection;
        this.window = window;
        this.isGroup = isGroup;
        this.isHotlineStudent = isHotlineStudent;
        this.isHotlineAgent = isHotlineAgent;
        this.mucRoom = mucRoom;
        this.attachmentType = attachmentType;
        this.thumbnail = thumbnail;
    }

    /** The row of this upload (set once the task has started). */
    public MessageItem getMessage() {
        return message;
    }

    @Override
    protected void onPreExecute() {
        messageId = HKBUService.generateMessageId();
        String fileType = MediaStorage.getMimeType(file);
        // An unknown type falls back to a generic binary type, so the file part's Content-Type
        // header always has a value.
        if (fileType == null) {
            fileType = "application/octet-stream";
        }
        attachment = new AttachmentExtension(file, null, file.getName(), fileType, file.length(), thumbnail,
                attachmentType);
        if (thumbnail) {
            attachment.setLocalFile(file);
        }
        // Marks the transfer as running until onPostExecute clears it.
        attachment.downloading = true;
        attachment.uploadedBytes = 0;

        Date now = new Date(System.currentTimeMillis());
        String recipient = jid;
        // Hotline agents send with no recipient, because the case data travels in the
        // HotlineExtension; hotline students address the stored hotline sender.
        if (isHotlineAgent) {
            recipient = null;
        } else if (isHotlineStudent) {
            hotlineRecipient = ChatDatabase.getInstance(window).getHotlineSender(window.hotlineId);
            recipient = hotlineRecipient;
        }
        message = new MessageItem(messageId, false, recipient, now, attachment);
        message.sender = HKBUService.getOwnContact();
        if (isHotlineAgent) {
            HotlineExtension extension = new HotlineExtension(window.hotlineId, 0, attachment);
            // Agent extensions carry the case number and student JID; student extensions carry the
            // stored hotline flag instead.
            extension.caseNumber = window.caseId;
            extension.student = jid;
            message.groupInfo = extension;
        } else if (isHotlineStudent) {
            HotlineExtension extension = new HotlineExtension(window.hotlineId, 0, attachment);
            extension.flag = ChatDatabase.getInstance(window).getHotlineFlag(window.hotlineId);
            message.groupInfo = extension;
        } else if (isGroup) {
            // Group rows record the own bare JID as groupJid.
            message.groupJid = HKBUService.getBareJid();
        }
        // A broadcast row is stored per group once the message is sent (sendMessageWithAttachment).
        if (!window.isBroadcasting) {
            ChatDatabase.getInstance(window).saveMessage(message);
        }
        // Progress 0 is registered before the row is shown, so the list can show a running
        // transfer at once.
        HKBUService.getInstance().getTransferProgress().put(messageId, 0);
        window.addMessageToList(message);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            // A null id means the server refused or gave no id, and error then holds the reason.
            String fileId = upload();
            if (fileId == null) {
                return false;
            }
            // Written on the background thread; the main thread reads it in onPostExecute, which
            // AsyncTask runs after this returns.
            attachment.fileId = fileId;
            return true;
        } catch (Exception e) {
            error = e.toString();
            Log.e(TAG, "Upload of " + file + " failed", e);
            return false;
        }
    }

    /** Posts the file to the backend; returns the file id it was stored under, or null. */
    private String upload() throws Exception {
        ApiSession session = HKBUService.getInstance().session;
        // LinkedHashMap keeps insertion order, so the parts go out as action, username, password,
        // version, thumbnail, attachmentType.
        Map<String, String> fields = new LinkedHashMap<String, String>();
        fields.put("action", UPLOAD_ACTION);
        fields.put("username", session.getUsername());
        fields.put("password", session.getPassword());
        fields.put("version", session.getVersion());
        fields.put("thumbnail", thumbnail ? "1" : "0");
        fields.put("attachmentType", String.valueOf(attachmentType));

        // The timestamp makes the boundary differ between uploads.
        String boundary = "----uchatfile" + System.currentTimeMillis();
        StringBuilder head = new StringBuilder();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            // Each text part is a boundary line, a Content-Disposition naming the field, a
            // text/plain header, a blank line and then the value; a null value is sent as empty.
            head.append("--").append(boundary).append("\r\n")
                    .append("Content-Disposition: form-data; name=\"").append(field.getKey()).append("\"\r\n")
                    .append("Content-Type: text/plain; charset=UTF-8\r\n\r\n")
                    .append(field.getValue() == null ? "" : field.getValue()).append("\r\n");
        }
        // Double quotes in the file name become underscores so that the quoted filename parameter
        // stays intact, e.g. a"b.jpg is sent as a_b.jpg.
        head.append("--").append(boundary).append("\r\n")
                .append("Content-Disposition: form-data; name=\"file\"; filename=\"")
                .append(file.getName().replace("\"", "_")).append("\"\r\n")
                .append("Content-Type: ").append(attachment.fileType).append("\r\n\r\n");
        byte[] headBytes = head.toString().getBytes("UTF-8");
        // The trailing "--" after the boundary ends the multipart body.
        byte[] tailBytes = ("\r\n--" + boundary + "--\r\n").getBytes("UTF-8");
        long total = file.length();

        URL url = new URL("https://" + HKBUService.getDefaultServerHost() + "/im/api_HTTP.php");
        HttpURLConnection ucon = (HttpURLConnection) url.openConnection();
        // Connecting gives up after 30 s, and each read after 150 s.
        ucon.setConnectTimeout(30000);
        ucon.setReadTimeout(150000);
        ucon.setDoOutput(true);
        ucon.setRequestMethod("POST");
        ucon.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        // The body is streamed without being buffered, so the declared length must equal head,
        // file and tail bytes exactly, e.g. 300 + 10000 + 40 = 10340; a different byte count makes
        // the write fail.
        ucon.setFixedLengthStreamingMode(headBytes.length + total + tailBytes.length);
        try {
            OutputStream out = ucon.getOutputStream();
            out.write(headBytes);
            InputStream in = new FileInputStream(file);
            try {
                byte[] buffer = new byte[8192];
                long sent = 0;
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    sent += read;
                    attachment.uploadedBytes = sent;
                    // Progress is a percentage of the file bytes only, e.g. 2500 of 10000 sent
                    // gives 25.
                    attachment.progress = total > 0 ? sent * 100 / total : 100;
                    // Published for every buffer of up to 8 KB; onProgressUpdate throttles what it
                    // passes on.
                    publishProgress((int) attachment.progress);
                }
            } finally {
                in.close();
            }
            out.write(tailBytes);
            out.close();

            // Any status other than 200 fails the upload, with "HTTP " and the code as the error.
            if (ucon.getResponseCode() != HttpURLConnection.HTTP_OK) {
                error = "HTTP " + ucon.getResponseCode();
                return null;
            }
            InputStream replyIn = ucon.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // The whole reply is collected before it is parsed as UTF-8 JSON.
            for (int n; (n = replyIn.read(buffer)) > 0; ) {
                reply.write(buffer, 0, n);
            }
            replyIn.close();
            JSONObject json = new JSONObject(reply.toString("UTF-8"));
            // Both success true and a non-empty fid are needed, e.g. {"success":true,"fid":""}
            // fails with the reply's own "error" text, or "no file id" when it has none.
            if (!json.optBoolean("success") || json.optString("fid", "").length() == 0) {
                error = json.optString("error", "no file id");
                return null;
            }
            return json.getString("fid");
        } finally {
            // disconnect runs whether the upload succeeded, failed or threw.
            ucon.disconnect();
        }
    }

    /** Sends the attachment the way the window sends a text in its mode (on the main thread, as the window does). */
    private void sendAttachment() {
        PresenceManager presence = PresenceManager.getInstance(window);
        // Broadcast mode leaves the recipient unset and lets sendMessageWithAttachment address the
        // message.
        if (window.isBroadcasting) {
            Message message = new Message();
            message.setFrom(HKBUService.getFullJidWithResource());
            message.addExtension(attachment);
            window.sendMessageWithAttachment(message, attachment);
        } else if (isHotlineAgent) {
            // Hotline messages are built and sent by the window from the extension made in
            // onPreExecute.
            window.sendHotlineExtension(this.message.groupInfo);
        } else if (isHotlineStudent) {
            window.sendHotlineMessage(messageId, this.message.groupInfo, hotlineRecipient);
        } else if (isGroup) {
            // A room needs a ChatRoom with a chat; the IllegalStateException is caught in
            // onPostExecute and marks the row Failed.
            if (mucRoom == null || mucRoom.chat == null) {
                throw new IllegalStateException("not in the room " + jid);
            }
            Message message = new Message(jid, Message.Type.groupchat);
            message.setFrom(HKBUService.getFullJidWithResource());
            message.setPacketID(messageId);
            message.addExtension(attachment);
            presence.sendMessage(message);
        } else {
            Message message = new Message(jid, Message.Type.chat);
            message.setPacketID(messageId);
            message.addExtension(attachment);
            // Only the message to the partner asks for a delivery receipt.
            DeliveryReceiptManager.addDeliveryReceiptRequest(message);
            // A copy under the same packet id goes to the own bare JID with an OutgoingExtension
            // naming the partner, and it is sent before the partner's message.
            Message localMessage = new Message(HKBUService.getBareJid(), Message.Type.chat);
            localMessage.setPacketID(messageId);
            localMessage.addExtension(attachment);
            localMessage.addExtension(new OutgoingExtension(jid));
            presence.sendMessage(localMessage);
            presence.sendMessage(message);
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        int progress = values[0];
        // A value is forwarded only if more than 500 ms have passed since the last one or it has
        // reached 100, e.g. updates at 0, 200 and 600 ms forward the first and third.
        if (System.currentTimeMillis() - lastUpdateTime > 500 || progress >= 100) {
            lastUpdateTime = System.currentTimeMillis();
            // The progress map and the broadcast carry the same value, keyed by the message id.
            HKBUService.getInstance().getTransferProgress().put(messageId, progress);
            Intent intent = new Intent("attachmentUpdate");
            intent.putExtra("com.welsanor.hkbu.message.id", messageId);
            intent.putExtra("attachmentProgress", progress);
            window.sendBroadcast(intent);
        }
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // The running flag and the progress entry are cleared before sending, on success and
        // failure alike.
        attachment.downloading = false;
        HKBUService.getInstance().getTransferProgress().remove(messageId);
        ChatDatabase database = ChatDatabase.getInstance(window);
        if (success) {
            try {
                // A RuntimeException while sending turns a finished upload into a failure.
                sendAttachment();
                attachment.completed = true;
            } catch (RuntimeException e) {
                error = e.toString();
                success = false;
            }
        }
        if (success) {
            // Broadcast rows are not updated here, since onPreExecute did not store them.
            if (!window.isBroadcasting) {
                database.updateMessage(message);
            }
        } else {
            Log.e(TAG, "Could not send " + file + ": " + error);
            // The Failed status is set on the in-memory row in every mode and stored in every mode
            // except broadcast.
            message.setStatus(MessageItem.Status.Failed.getCode());
            if (!window.isBroadcasting) {
                database.updateMessage(message);
                database.markFailed(messageId);
            }
        }
        // Sent on every outcome, so listeners can refresh the row.
        window.sendBroadcast(new Intent("attachmentDownloadFinished"));
    }
}
