package unnamed;

import org.json.JSONObject;

/**
 * What the backend allows this user: the permission part of the Initialize reply.
 */
public class FeaturePermissions {

    public boolean allowVideo;
    public boolean videoCall;

    public FeaturePermissions(JSONObject permission) {
        allowVideo = permission.optBoolean("allow_video", true);
        videoCall = permission.optBoolean("video_call", true);
    }

    @Override
    public String toString() {
        return "allowVideo=" + allowVideo + " videoCall=" + videoCall;
    }

    // What the chat window may offer. The permission reply names no such keys, so all are allowed.
    public boolean isEmojiAllowed = true;
    public boolean isFileTransferImageAllowed = true;
    public boolean isTextMessageAllowed = true;
    public boolean isCallAllowed = true;
    public boolean isVideoConferenceAllowed = true;
}
