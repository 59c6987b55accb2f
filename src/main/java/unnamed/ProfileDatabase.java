package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Stores login profiles in the "profiles" table of database "scheduleInfo", schema version 1.
 */
public class ProfileDatabase extends SQLiteOpenHelper {
	Context context;

	public ProfileDatabase(Context context) {
		super(context, "scheduleInfo", null, 1);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase paramSQLiteDatabase) {
		paramSQLiteDatabase
				.execSQL("CREATE TABLE IF NOT EXISTS profiles(id INTEGER,server TEXT,extension TEXT,pin TEXT, PRIMARY KEY (id));");
	}

	@Override
	public void onUpgrade(SQLiteDatabase paramSQLiteDatabase, int paramInt1,
			int paramInt2) {
		// Any version change drops every stored profile and starts with an empty table.
		paramSQLiteDatabase.execSQL("DROP TABLE IF EXISTS profiles");
		onCreate(paramSQLiteDatabase);
	}

	/**
	 * MAX(id) yields one row. Example: ids 1 and 4 give 5. An empty table gives NULL, read as 0
	 * here, so the first id is 1.
	 */
	int getNextId(SQLiteDatabase writableDatabase) throws Throwable {
		int nextId = 0;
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

	public synchronized void addOrUpdateProfile(ProfileData paramEvent,
			boolean save) {
		SQLiteDatabase writableDatabase = null;
		if (paramEvent != null) {

			try {

				writableDatabase = getWritableDatabase();

				/* find if this profile is stored already */
				String query = "SELECT *  FROM profiles where extension = ? and server=?;";
				Cursor cursor = writableDatabase.rawQuery(query, new String[] {
						String.valueOf(paramEvent.extension),
						String.valueOf(paramEvent.server) });
				boolean foundRow = false;
				// A profileId of "-1" marks a new profile. Only then does an existing row with the
				// same extension and server block the insert.
				if (paramEvent.profileId.equals("-1")) {
					if (cursor.moveToFirst()) {
						cursor.moveToNext();
						foundRow = true;
						FileLog.debug("addOrUpdateProfile",
								"found a matching profile, will not add, lc id is "
										+ paramEvent.profileId);
					}
				}

				cursor.close();

				// A profile whose id is not "-1" always goes to the update branch.
				if (!foundRow || !paramEvent.profileId.equals("-1")) {

					FileLog.debug("addOrUpdateProfile",
							"no matching profile, adding or lc is not -1 so updating");

					/* add or update the profile */
					ContentValues contentValues;

					contentValues = new ContentValues();

					contentValues.put("server", paramEvent.server);
					contentValues.put("extension", paramEvent.extension);

					// Only a new row takes the next id; an update keeps the row's own.
					int id = getNextId(writableDatabase);
					if (paramEvent.profileId.equals("-1")) {
						contentValues.put("id", id);
					}

					// When save is false the pin is stored as an empty string, which also replaces
					// any pin kept before.
					if (save) {
						contentValues.put("pin", paramEvent.pin);
						FileLog.debug("addOrUpdateProfile",
								"password to be saved");
					} else {
						contentValues.put("pin", "");
						FileLog.debug("addOrUpdateProfile",
								"password will not be saved");
					}
					if (paramEvent.profileId.equals("-1")) {
						FileLog.debug("addOrUpdateProfile", "lc id is"
								+ paramEvent.profileId + " , will insert");
						long m = writableDatabase.insert("profiles", null,
								contentValues);
						boolean k = m > -1;
						FileLog.debug("addOrUpdateProfile", "was able to add : "
								+ k);
						// Writes the new id back so that a later call with this object updates the
						// row instead of inserting another one.
						paramEvent.profileId = id + "";
					} else {
						FileLog.debug("addOrUpdateProfile", "lc id is"
								+ paramEvent.profileId + " , will update");
						int rowsUpdated = writableDatabase.update("profiles",
								contentValues, " id = " + paramEvent.profileId,
								null);
						boolean k = false;
						if (rowsUpdated > 0) {
							k = true;
						}
						FileLog.debug("addOrUpdateProfile",
								"was able to update : " + k);
					}
				}
			} catch (Throwable ex) {

			} finally {
				try {
					writableDatabase.close();
				} catch (Throwable ex1) {

				}

			}
		}
	}
}
