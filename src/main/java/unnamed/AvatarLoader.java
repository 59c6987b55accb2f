/*
 * Keeps decoded avatar bitmaps in one process-wide map keyed by JID. getCachedAvatar fills the map
 * lazily by decoding the avatar bytes of a stored vCard. saveAvatar puts in a picture that is
 * already decoded, and clearAvatar removes an entry so the next lookup decodes again. The load
 * methods put the result, or a placeholder, into an ImageView.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.welsanor.hkbu.R;

import java.util.HashMap;
import java.util.Map;

import org.linphone.HKBUService;

/**
 * Avatars by JID: a user's comes from the vCard stored in ChatDatabase; any avatar can be put in
 * the cache. A view without one shows a placeholder.
 */
public class AvatarLoader {

    /**
     * Guarded by the class lock through the synchronized methods. Entries are removed only by
     * clearAvatar.
     */
    private static final Map<String, Bitmap> cache = new HashMap<>();

    public static synchronized Bitmap getCachedAvatar(String jid) {
        if (jid == null) {
            return null;
        }
        Bitmap avatar = cache.get(jid);
        // Only a cache miss reaches the database, and only while the service instance exists;
        // otherwise the miss returns null.
        if (avatar == null && HKBUService.getInstance() != null) {
            VCardContact contact = ChatDatabase.getInstance(HKBUService.getInstance()).getVCard(jid);
            byte[] bytes = contact == null || contact.vcard == null ? null : contact.vcard.getAvatar();
            if (bytes != null) {
                avatar = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                // Bytes that fail to decode are not cached, so every later call tries the database
                // again.
                if (avatar != null) {
                    cache.put(jid, avatar);
                }
            }
        }
        return avatar;
    }

    /** Keeps a contact's avatar for its JID. */
    public static synchronized void saveAvatar(VCardContact contact) {
        if (contact != null && contact.vcard != null && contact.avatar != null) {
            // Keyed by the vCard's Jabber id, so the caller must set that id on the vCard first.
            cache.put(contact.vcard.getJabberId(), contact.avatar);
        }
    }

    /** Forgets a JID's avatar, so the next load reads it again. */
    public static synchronized void clearAvatar(String jid) {
        cache.remove(jid);
    }

    public static void loadAvatarWithPlaceholder(ImageView view, String jid, int placeholder, boolean isGroup) {
        Bitmap avatar = getCachedAvatar(jid);
        if (avatar != null) {
            view.setImageBitmap(avatar);
        } else {
            view.setImageResource(placeholder);
        }
    }

    public static void loadAvatar(ImageView view, String jid, boolean isGroup) {
        // Groups and people get different placeholder drawables.
        loadAvatarWithPlaceholder(view, jid, isGroup ? R.drawable.hkbu_icon_04 : R.drawable.hkbu_icon_05, isGroup);
    }

    public static void loadAvatarDefault(ImageView view, String jid) {
        loadAvatar(view, jid, false);
    }

    public static void loadAvatarSized(ImageView view, String jid, float size) {
        loadAvatar(view, jid, false);
    }

    public static void loadAvatarWithSize(ImageView view, String jid, float size, boolean isGroup) {
        loadAvatar(view, jid, isGroup);
    }
}
