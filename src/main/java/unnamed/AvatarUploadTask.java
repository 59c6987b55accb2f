/*
 * Runs the upload on a background thread. doInBackground reads the picture file into memory and
 * posts it with the session's credentials through UChatApiRequest.post; only a reply with success
 * true goes on to announce it over the XMPP connection. onPostExecute then runs on the main thread
 * and either shows a failure toast with the saved error or decodes the uploaded bytes. In the
 * second case it caches the picture in AvatarLoader under the target's JID and updates the
 * settings list or the group page. The image and error fields carry results from the background
 * step to the main-thread step.
 */
package unnamed;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.welsanor.hkbu.R;
import com.welsanor.hkbu.chat.xmpp.GroupDetailPage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.json.JSONObject;
import org.linphone.HKBUService;

/**
 * Uploads a new avatar, the user's own or a group's, to the backend (action uploadAvatar, the
 * picture as the multipart file "avatar"), then tells others: for the user, the vCard gets the
 * picture and the user's other sessions get an updateAvatar command; for a group, the room gets
 * an avatar notice. Finally the screen that asked is refreshed.
 */
public class AvatarUploadTask extends AsyncTask<Void, Void, Boolean> {

    private static final String TAG = "AvatarUploadTask";

    /**
     * The constructors set at most one of fragment and activity; the other stays null.
     */
    private final Fragment fragment;
    private Activity activity;
    private final AvatarSource avatar;
    private final String mimeType;
    private final boolean isGroup;
    private String targetId;
    /**
     * Set in doInBackground once the file is read, then used by announce and onPostExecute.
     */
    private byte[] image;
    /**
     * Null on success. On failure it holds the server's error, an exception message, or a fixed
     * text.
     */
    private String error;

    public AvatarUploadTask(Fragment fragment, AvatarSource avatar, String mimeType, boolean isGroup, String targetId) {
        this.fragment = fragment;
        this.avatar = avatar;
        this.mimeType = mimeType;
        this.isGroup = isGroup;
        this.targetId = targetId;
    }

    /** For a screen that is an activity; a group's details page is handed the new picture. */
    public AvatarUploadTask(Activity activity, AvatarSource avatar, String mimeType, boolean isGroup, String targetId) {
        // Delegates with a null fragment, so only the activity branch of onPostExecute can apply.
        this((Fragment) null, avatar, mimeType, isGroup, targetId);
        this.activity = activity;
    }

    /** The user's SSO id, or the group's room JID. */
    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        HKBUService service = HKBUService.getInstance();
        // Without a service, a session or a target there is nothing to upload, and the task ends
        // with the failure toast.
        if (service == null || service.session == null || targetId == null) {
            error = "Not signed in";
            return false;
        }
        try {
            // The whole file is read into memory, because the same bytes are posted, stored in the
            // vCard and decoded later.
            image = readFile(new File(avatar.getFilePath()));
            JSONObject reply = upload(service.session);
            // A reply without a success field counts as a failure. A missing error gives an empty
            // text, so the toast shows no reason.
            if (!reply.optBoolean("success")) {
                error = reply.optString("error", "");
                return false;
            }
        } catch (Exception e) {
            // Any read, network or parse failure is logged, and its message is kept for the toast.
            FileLog.errorWithException(TAG, "Upload failed", e);
            error = e.getMessage();
            return false;
        }
        // Runs only after a successful upload and still on the background thread, because the
        // vCard load and save calls wait for the server.
        announce();
        return true;
    }

    private JSONObject upload(ApiSession session) throws Exception {
        // LinkedHashMap keeps the fields in the order they are put.
        java.util.Map<String, String> fields = new java.util.LinkedHashMap<>();
        fields.put("action", "uploadAvatar");
        fields.put("username", session.getUsername());
        fields.put("password", session.getPassword());
        fields.put("version", session.getVersion());
        fields.put("type", isGroup ? "group" : "user");
        fields.put("id", targetId);
        // The multipart part is named avatar and carries the file's own name and the given MIME
        // type.
        return UChatApiRequest.post(fields, "avatar", new File(avatar.getFilePath()).getName(), mimeType, image);
    }

    /** Tells others of the new picture; a failure here leaves the upload standing. */
    private void announce() {
        XMPPConnection connection = HKBUService.getXmppConnection();
        // Without an authenticated connection the announcement is skipped silently, and the upload
        // still counts as done.
        if (connection == null || !connection.isAuthenticated()) {
            return;
        }
        try {
            if (isGroup) {
                // Addressed to the room JID, so everyone in the room receives the notice with the
                // current time.
                Message notice = new Message(targetId, Message.Type.groupchat);
                notice.addExtension(new AvatarPacketExtension(System.currentTimeMillis()));
                connection.sendStanza(notice);
            } else {
                VCardManager vCardManager = VCardManager.getInstanceFor(connection);
                VCard vCard;
                try {
                    // Loads the user's existing vCard so its other fields are kept when only the
                    // avatar is replaced.
                    vCard = vCardManager.loadVCard();
                } catch (XMPPException.XMPPErrorException e) {
                    // The user has no vCard yet: the picture starts one.
                    vCard = new VCard();
                }
                vCard.setAvatar(image, mimeType);
                vCardManager.saveVCard(vCard);
                // Sent to the user's own bare JID, so the user's other sessions get the
                // UPDATE_AVATAR command with the SSO id.
                Message command = new Message(HKBUService.getBareJid(), Message.Type.normal);
                command.addExtension(new CommandExtension(CommandExtension.CommandType.UPDATE_AVATAR, targetId));
                connection.sendStanza(command);
            }
        } catch (Exception e) {
            FileLog.errorWithException(TAG, "Could not announce the new avatar", e);
        }
    }

    @Override
    protected void onPostExecute(Boolean uploaded) {
        HKBUService service = HKBUService.getInstance();
        if (!uploaded) {
            if (service != null) {
                // A missing or empty error adds nothing; otherwise the reason follows a colon, as
                // in ": Not signed in".
                String reason = error == null || error.length() == 0 ? "" : ": " + error;
                Toast.makeText(service, service.getString(R.string.avatar_upload_failed) + reason, Toast.LENGTH_LONG).show();
            }
            return;
        }
        // Reached only on success, so image has already been read.
        Bitmap picture = BitmapFactory.decodeByteArray(image, 0, image.length);
        // For a group, a throwaway contact is built whose vCard holds only the room JID, so
        // saveAvatar can key the cache by that JID. For the user, the user's own contact is
        // updated in place.
        VCardContact holder = isGroup ? new VCardContact() : HKBUService.getOwnContact();
        // If decoding fails or there is no own contact, the cache is left unchanged.
        if (holder != null && picture != null) {
            if (isGroup) {
                holder.vcard = new VCard();
                holder.vcard.setJabberId(targetId);
            }
            holder.avatar = picture;
            AvatarLoader.saveAvatar(holder);
        }
        // Redraws the settings list only while the fragment is still attached and has an adapter.
        if (fragment instanceof SettingsFragment && fragment.isAdded()
                && ((SettingsFragment) fragment).getAdapter() != null) {
            ((SettingsFragment) fragment).getAdapter().notifyDataSetChanged();
        }
        // The group page gets the decoded picture, which may be null if decoding failed.
        if (activity instanceof GroupDetailPage) {
            ((GroupDetailPage) activity).setAvatar(picture);
        }
        if (service != null) {
            Toast.makeText(service, R.string.avatar_upload_done, Toast.LENGTH_SHORT).show();
        }
    }

    private static byte[] readFile(File file) throws Exception {
        return readStream(new FileInputStream(file));
    }

    /**
     * Reads until read returns no more bytes, and always closes the stream, even on failure.
     */
    private static byte[] readStream(InputStream in) throws Exception {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
