/*
 * Plain holder of one address-book contact, filled by ContactListHelper.loadPhonebook. Its only
 * logic is the static pass that flags where each letter section of a sorted list begins.
 */
package unnamed;

import android.graphics.Bitmap;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.linphone.core.LinphoneFriend;

/**
 * A contact of the device's address book, as the phonebook tab of the contacts screen shows it:
 * its address-book id and lookup key, name, photo, SIP addresses and numbers, and the SIP
 * engine's friend for presence when there is one.
 */
public class Contact {

    public long id;
    public String lookupKey;
    public String displayName = "";
    public boolean sectionHeader;
    public Bitmap photo;
    public Uri photoUri;
    /**
     * Holds both SIP addresses and phone numbers, in the order the address book returns them.
     */
    public List<String> addresses = new ArrayList<String>();
    public LinphoneFriend friend;

    public String getDisplayName() {
        return displayName;
    }

    public Bitmap getPhoto() {
        return photo;
    }

    public Uri getPhotoUri() {
        return photoUri;
    }

    public LinphoneFriend getFriend() {
        return friend;
    }

    /**
     * Marks the first contact of each initial (compared in upper case) of an already sorted
     * list as a section header, and clears the mark on the others (and on nameless ones).
     */
    public static void markSectionHeaders(List<Contact> contacts) {
        String previous = null;
        for (Contact contact : contacts) {
            String name = contact.getDisplayName() == null ? "" : contact.getDisplayName();
            String initial = name.length() > 0 ? name.substring(0, 1).toUpperCase() : "";
            // A contact gets the header only when its initial differs from the one before it:
            // "alice", "Andy", "bob" give true, false, true, since "a" and "A" both become "A".
            contact.sectionHeader = initial.length() > 0 && !initial.equals(previous);
            // A nameless contact resets previous to "", so the next named contact starts a new
            // section even if it shares the earlier initial.
            previous = initial;
        }
    }

    @Override
    public String toString() {
        return displayName;
    }
}
