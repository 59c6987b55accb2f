/*
 * Supplies the contacts screen with two lists. The directory comes from ContactDatabase, sorted by
 * BY_NAME and cached in a static list that sortContacts replaces and getSipContacts copies out.
 * The address book is read from the platform contacts provider in two queries, one for the
 * contacts and one for their SIP addresses and phone numbers, joined by contact id.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.linphone.HKBUService;

/**
 * The lists the contacts screen shows: the directory phonebook of the signed-in user (read from
 * ContactDatabase and kept sorted by name between syncs) and the device's address book.
 */
public class ContactListHelper {

    private static final String TAG = "ContactListHelper";
    /**
     * Order matters: loadPhonebook reads these by index 0 to 3, and the empty fallback cursor uses
     * the same columns.
     */
    private static final String[] PHONEBOOK_COLUMNS = {
            ContactsContract.Contacts._ID, ContactsContract.Contacts.LOOKUP_KEY,
            ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.PHOTO_THUMBNAIL_URI};

    /**
     * Null until the first sortContacts; always read and replaced under the class lock, and never
     * changed in place.
     */
    private static List<UserProfile> sortedProfiles;

    private static final Comparator<UserProfile> BY_NAME = new Comparator<UserProfile>() {
        @Override
        public int compare(UserProfile a, UserProfile b) {
            int byName = a.getFullName().compareToIgnoreCase(b.getFullName());
            // Names compare case-insensitively, and equal names fall back to the case-sensitive
            // JID, so the order is fixed.
            return byName != 0 ? byName : a.getJid().compareTo(b.getJid());
        }
    };

    /** Reads the signed-in user's stored directory and keeps it sorted by name. */
    public static void sortContacts(Context context) {
        HKBUService service = HKBUService.getInstance();
        List<UserProfile> profiles = new ArrayList<UserProfile>();
        if (service != null && service.session != null) {
            // The database read and the sort run outside the lock; only the swap of the finished
            // list is guarded, so readers see either the old list or the new one, never a
            // half-sorted one.
            profiles = ContactDatabase.getInstance(context).getContacts(service.session.getAccountId());
        }
        Collections.sort(profiles, BY_NAME);
        synchronized (ContactListHelper.class) {
            sortedProfiles = profiles;
        }
        FileLog.debug(TAG, "sorted " + profiles.size() + " directory contacts");
    }

    /** The sorted directory (a copy the caller may change); read first if not read yet. */
    public static List<UserProfile> getSipContacts(Context context) {
        synchronized (ContactListHelper.class) {
            if (sortedProfiles != null) {
                // The copy lets callers sort or trim their list without changing the cache.
                return new ArrayList<UserProfile>(sortedProfiles);
            }
        }
        // On first use this reads and sorts before copying; sortContacts always leaves a non-null
        // list for the copy below.
        sortContacts(context);
        synchronized (ContactListHelper.class) {
            return new ArrayList<UserProfile>(sortedProfiles);
        }
    }

    /** Reloads the contacts screen if it is open. */
    public static void refreshContactsView() {
        ContactsFragment screen = ContactsFragment.currentFragment;
        if (screen != null) {
            screen.invalidateList();
        }
    }

    /** The device's address-book contacts by name (an empty cursor when none can be read). */
    public static Cursor queryPhonebook(Context context) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, PHONEBOOK_COLUMNS,
                    null, null, ContactsContract.Contacts.DISPLAY_NAME + " COLLATE NOCASE");
        } catch (SecurityException e) {
            FileLog.error(TAG, "no access to the address book: " + e);
        } catch (RuntimeException e) {
            FileLog.error(TAG, "address book query failed: " + e);
        }
        // The provider may also return null; either way callers get an empty cursor with the
        // expected columns and can loop over it and close it as usual.
        return cursor != null ? cursor : new MatrixCursor(PHONEBOOK_COLUMNS);
    }

    /** The device's address-book contacts with their SIP addresses and phone numbers. */
    public static List<Contact> loadPhonebook(Context context) {
        List<Contact> contacts = new ArrayList<Contact>();
        Map<Long, Contact> byId = new HashMap<Long, Contact>();
        Cursor cursor = queryPhonebook(context);
        try {
            while (cursor.moveToNext()) {
                Contact contact = new Contact();
                contact.id = cursor.getLong(0);
                contact.lookupKey = cursor.getString(1);
                contact.displayName = cursor.getString(2) == null ? "" : cursor.getString(2);
                String photo = cursor.getString(3);
                contact.photoUri = photo == null ? null : Uri.parse(photo);
                contacts.add(contact);
                // byId lets addAddresses attach each data row to its contact without a separate
                // query per contact.
                byId.put(contact.id, contact);
            }
        } finally {
            cursor.close();
        }
        // With no contacts, the data query is skipped entirely.
        if (!contacts.isEmpty()) {
            addAddresses(context.getContentResolver(), byId);
        }
        return contacts;
    }

    private static void addAddresses(ContentResolver resolver, Map<Long, Contact> byId) {
        Cursor data = null;
        try {
            // DATA1 holds the address for SIP rows and the number for phone rows, so one column
            // serves both kinds.
            data = resolver.query(ContactsContract.Data.CONTENT_URI,
                    new String[]{ContactsContract.Data.CONTACT_ID, ContactsContract.Data.DATA1},
                    ContactsContract.Data.MIMETYPE + " = ? OR " + ContactsContract.Data.MIMETYPE + " = ?",
                    new String[]{ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE,
                            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE}, null);
            while (data != null && data.moveToNext()) {
                Contact contact = byId.get(data.getLong(0));
                // Rows of contacts outside the first query and rows with no value are skipped;
                // duplicates are kept.
                if (contact != null && data.getString(1) != null) {
                    contact.addresses.add(data.getString(1));
                }
            }
        } catch (RuntimeException e) {
            FileLog.error(TAG, "address book data query failed: " + e);
        } finally {
            if (data != null) {
                data.close();
            }
        }
    }
}
