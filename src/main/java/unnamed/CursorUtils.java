/*
 * Finds the display-name column index in an address-book cursor.
 */
package unnamed;

import android.database.Cursor;
import android.provider.ContactsContract;

/**
 * Column lookups on address-book cursors.
 */
public class CursorUtils {

    /** The display-name column of a ContactsContract.Contacts cursor. */
    public static int getNameColumn(Cursor cursor) {
        // getColumnIndex gives -1 when the cursor has no such column.
        return cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
    }
}
