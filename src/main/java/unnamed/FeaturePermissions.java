/*
 * Reads six feature flags from a JSON object once, in the constructor; the public fields are never
 * re-read afterwards.
 */
package unnamed;

import org.json.JSONObject;

/**
 * What the backend allows this user: the permission part of the Initialize reply. A key that the
 * reply leaves out allows.
 */
public class FeaturePermissions {

    public boolean isEmojiAllowed;
    public boolean isFileTransferImageAllowed;
    public boolean isTextMessageAllowed;
    public boolean isCallAllowed;
    public boolean isVideoConferenceAllowed;
    public boolean isVideoCallAllowed;

    public FeaturePermissions(JSONObject permission) {
        // optBoolean also accepts the strings "true" and "false", so {"emoji":"false"} turns emoji
        // off; any other value type falls back to true, and a null object throws
        // NullPointerException.
        isEmojiAllowed = permission.optBoolean("emoji", true);
        isFileTransferImageAllowed = permission.optBoolean("file_transfer", true);
        isTextMessageAllowed = permission.optBoolean("text_message", true);
        isCallAllowed = permission.optBoolean("call", true);
        isVideoConferenceAllowed = permission.optBoolean("conference", true);
        isVideoCallAllowed = permission.optBoolean("video_call", true);
    }
}
