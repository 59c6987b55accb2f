/*
 * Data holder for one chat entry. Depending on the constructor, it holds a text body, a system
 * message or a file attachment, along with its sender, time and state flags.
 */
package unnamed;

import android.util.Log;

import java.util.Date;

/**
 * One entry in a chat list. Every constructor marks the item seen exactly when it is not incoming.
 */
public class MessageItem {
    public String messageId;
    public boolean incoming;
    public boolean seen;
    public String fromJid;
    public VCardContact sender;
    public String body;
    public boolean withTone = true;
    public boolean isRead = false;
    /**
     * Status is stored as the integer code of a Status constant. setStatus accepts any int without
     * checking it.
     */
    private int status;
    public SystemMessage attachment;
    public String groupJid;
    public AttachmentExtension fileAttachment;
    public String subject = "";
    public HotlineExtension groupInfo;

    Date timestamp;
    /**
     * Every constructor sets this to 0.
     */
    int retries;
    public enum Status {
        /**
         * These codes are what status holds, from Idle 0 to Failed 3.
         */
        Idle(0), Sent(1), ReceivedByRemote(2), Failed(3);

        private final int code;

        Status(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    public boolean isVideo() {
        if(fileAttachment != null) {
            // Prefixing an empty string turns a null file type into "null", so contains never
            // throws. For example, "video/mp4" counts as video.
            String fileType = ""+ this.fileAttachment.fileType;
            if(fileType.contains("video")) {
                return true;
            }
        }
        return false;
    }

    public boolean isImage() {
        if(fileAttachment != null) {
            String fileType = ""+ this.fileAttachment.fileType;
            if(fileType.contains("image")) {
                return true;
            }
        }
        return false;
    }

    public boolean isDownloadable() {

        if(fileAttachment != null) {

            // Whether the item can be downloaded is taken straight from the attachment's thumbnail
            // flag. With no attachment, it is false.
            return fileAttachment.thumbnail;
        }
        return false;
    }

    public boolean isDownloaded() {
        if(fileAttachment != null) {
            // An attachmentType of 1 means the file is downloaded. Any other value, or having no
            // attachment, means it is not.
            return fileAttachment.attachmentType == 1;
        }
        return false;
    }

    public int getStatus() {

        return status;
    }

    public void setStatus(int val) {
        status = val;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public MessageItem(String messageId, boolean incoming, String fromJid, Date timestamp, String body) {
        this.messageId = messageId;
        this.incoming = incoming;
        this.seen = !incoming;
        this.fromJid = fromJid;
        this.timestamp = timestamp;
        this.body = body;
        this.retries = 0;

    }

    /**
     * This constructor is used for system entries such as kick and title notices. It keeps the
     * text body next to the system message.
     */
    public MessageItem(String messageId, boolean incoming, String fromJid, Date timestamp, String body, SystemMessage attachment) {
        this.messageId = messageId;
        this.incoming = incoming;
        this.seen = !incoming;
        this.fromJid = fromJid;
        this.timestamp = timestamp;
        this.body = body;
        this.retries = 0;
        this.attachment = attachment;

    }

    /**
     * The file-attachment constructor leaves body null.
     */
    public MessageItem(String messageId, boolean incoming, String fromJid, Date timestamp, AttachmentExtension attachment) {
        this.messageId = messageId;
        this.incoming = incoming;
        this.seen = !incoming;
        this.fromJid = fromJid;
        this.timestamp = timestamp;
        this.retries = 0;
        this.fileAttachment = attachment;

        if (this.fileAttachment != null) {
            Log.e("MessageItem", "constructor, fileAttachmentPacketExtension.file is " + attachment.file);
        }


    }

}
