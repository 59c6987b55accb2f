/*
 * Keeps profiles (server, extension, pin) in one SQLite table, profiles, in the database
 * scheduleInfo at version 1. addOrUpdateProfile treats a profileId of "-1" as a new profile. It
 * skips the insert when a row with the same extension and server already exists. Otherwise it
 * inserts the profile under MAX(id)+1 from getNextId and writes that id back into the profile. Any
 * other profileId updates the row with that id. The method is synchronized and opens and closes
 * its own writable database on each call.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ProfileDatabase extends SQLiteOpenHelper {
	Context context;

	public ProfileDatabase(Context context) {
		super(context, "scheduleInfo", null, 1);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db
				.execSQL("CREATE TABLE IF NOT EXISTS profiles(id INTEGER,server TEXT,extension TEXT,pin TEXT, PRIMARY KEY (id));");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion,
			int newVersion) {
		// An upgrade discards every stored profile and recreates an empty table.
		db.execSQL("DROP TABLE IF EXISTS profiles");
		onCreate(db);
	}

	int getNextId(SQLiteDatabase writableDatabase) throws Throwable {
		int nextId = 0;
		// An aggregate query returns one row, so the loop body runs once. For example, ids 1, 2
		// and 4 give 5.
		String query = "SELECT MAX(id)  FROM profiles;";
		Cursor cursor = writableDatabase.rawQuery(query, null);
		if (cursor.moveToFirst()) {
			do {
				nextId = cursor.getInt(0) + 1;
			} while (cursor.moveToNext());
		}

		cursor.close();
		return nextId;

	}

	public synchronized void addOrUpdateProfile(ProfileData profile,
			boolean save) {
		SQLiteDatabase writableDatabase = null;
		if (profile != null) {

			try {

				writableDatabase = getWritableDatabase();

				/* find if this profile is stored already */
				String query = "SELECT *  FROM profiles where extension = ? and server=?;";
				// String.valueOf turns a null extension or server into the text "null" for
				// matching.
				Cursor cursor = writableDatabase.rawQuery(query, new String[] {
						String.valueOf(profile.extension),
						String.valueOf(profile.server) });
				boolean foundRow = false;
				// Only new profiles are checked for duplicates; an existing id is updated even if
				// another row has the same extension and server.
				if (profile.profileId.equals("-1")) {
					if (cursor.moveToFirst()) {
						cursor.moveToNext();
						foundRow = true;
						FileLog.debug("addOrUpdateProfile",
								"found a matching profile, will not add, lc id is "
										+ profile.profileId);
					}
				}

				cursor.close();

				if (!foundRow || !profile.profileId.equals("-1")) {

					FileLog.debug("addOrUpdateProfile",
							"no matching profile, adding or lc is not -1 so updating");

					/* add or update the profile */
					ContentValues contentValues;

					contentValues = new ContentValues();

					contentValues.put("server", profile.server);
					contentValues.put("extension", profile.extension);

					// Only a new row takes the next id; an update keeps the row's own.
					int id = getNextId(writableDatabase);
					if (profile.profileId.equals("-1")) {
						contentValues.put("id", id);
					}

					// With save false, the pin column is written as an empty string, on update
					// too, so any stored pin is replaced.
					if (save) {
						contentValues.put("pin", profile.pin);
						FileLog.debug("addOrUpdateProfile",
								"password to be saved");
					} else {
						contentValues.put("pin", "");
						FileLog.debug("addOrUpdateProfile",
								"password will not be saved");
					}
					if (profile.profileId.equals("-1")) {
						FileLog.debug("addOrUpdateProfile", "lc id is"
								+ profile.profileId + " , will insert");
						long rowId = writableDatabase.insert("profiles", null,
								contentValues);
						boolean added = rowId > -1;
						FileLog.debug("addOrUpdateProfile", "was able to add : "
								+ added);
						// After this, the caller's profile holds the new id as text, so passing it
						// again goes to the update branch.
						profile.profileId = id + "";
					} else {
						FileLog.debug("addOrUpdateProfile", "lc id is"
								+ profile.profileId + " , will update");
						// Matches by id alone; when no row has that id, zero rows change and this
						// is only logged.
						int rowsUpdated = writableDatabase.update("profiles",
								contentValues, " id = " + profile.profileId,
								null);
						boolean updated = false;
						if (rowsUpdated > 0) {
							updated = true;
						}
						FileLog.debug("addOrUpdateProfile",
								"was able to update : " + updated);
					}
				}
			} catch (Throwable ex) {

			} finally {
				// Runs after both success and exceptions; any Throwable from the body or from
				// close is caught, so the caller gets no error.
				try {
					writableDatabase.close();
				} catch (Throwable ex1) {

				}

			}
		}
	}
}
