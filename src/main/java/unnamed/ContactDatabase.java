/*
 * Caches the directory phonebook per signed-in account. fetchContacts decides whether a network
 * fetch is needed by comparing two per-account version strings in shared preferences. It then
 * posts the request, parses the XML reply and hands the entries to saveContacts, which swaps an
 * account's rows in one transaction. getContacts reads the rows back sorted, and the two lookup
 * methods find an SSO id by exact telephone number or name. updatePhonebook only records the
 * newest version; the fetch itself waits for the next fetchContacts call.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;

import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.util.EntityUtils;
import org.linphone.HKBUService;

/**
 * The directory phonebook kept on the device, per account: fetched from the backend (action
 * getPhonebook, an XML reply read by ContactResponseParser) and stored in SQLite. A fetch that is
 * not forced only runs when nothing is stored or the backend announced another phonebook
 * version (updatePhonebook).
 */
public class ContactDatabase extends SQLiteOpenHelper {

    private static final String TAG = "ContactDatabase";
    private static final String DATABASE_NAME = "phonebook.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE = "phonebook";
    /**
     * Both preference keys get the account id appended, so each account keeps its own stored and
     * latest version.
     */
    private static final String PREF_STORED_VERSION = "com.welsanor.hkbu.phonebook.storedVersion:";
    private static final String PREF_LATEST_VERSION = "com.welsanor.hkbu.phonebook.latestVersion:";

    private static ContactDatabase instance;
    private final Context context;

    private ContactDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    public static synchronized ContactDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new ContactDatabase(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The primary key (account, ssoid) allows one row per user per account, which saveContacts
        // relies on with CONFLICT_REPLACE.
        db.execSQL("CREATE TABLE " + TABLE + " (account TEXT NOT NULL, ssoid TEXT NOT NULL, full_name TEXT,"
                + " faculty_office TEXT, dept_unit_code TEXT, sty_pgm TEXT, sty_year TEXT, sty_level TEXT,"
                + " tel_no TEXT, employee_type TEXT, domain TEXT, PRIMARY KEY (account, ssoid))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any schema change drops the cached phonebook; fetchContacts then refetches because
        // getContacts comes back empty, even though the stored version preference remains.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    /** The account key of the signed-in user, or null when nobody is signed in. */
    private static String currentAccount() {
        HKBUService service = HKBUService.getInstance();
        // Null when the service is not running or has no session; updatePhonebook and
        // fetchContacts then do nothing.
        return service == null || service.session == null ? null : service.session.getAccountId();
    }

    /** The stored phonebook of an account, ordered by name. */
    public List<UserProfile> getContacts(String account) {
        List<UserProfile> profiles = new ArrayList<UserProfile>();
        if (account == null) {
            return profiles;
        }
        Cursor c = getReadableDatabase().query(TABLE, null, "account = ?", new String[]{account},
                null, null, "full_name COLLATE NOCASE, ssoid");
        try {
            while (c.moveToNext()) {
                UserProfile p = new UserProfile();
                // Each column goes back into the setter whose getter saveContacts wrote it from,
                // so a save followed by a read preserves every field.
                p.setJid(text(c, "ssoid"));
                p.setFullName(text(c, "full_name"));
                p.setMobile(text(c, "faculty_office"));
                p.setOfficeNumber(text(c, "dept_unit_code"));
                p.setDepartment(text(c, "sty_pgm"));
                p.setTitle(text(c, "sty_year"));
                p.setCompany(text(c, "sty_level"));
                p.setAvatarUrl(text(c, "tel_no"));
                p.setStatus(text(c, "employee_type"));
                p.setEmail(text(c, "domain"));
                profiles.add(p);
            }
        } finally {
            c.close();
        }
        return profiles;
    }

    private static String text(Cursor c, String column) {
        String value = c.getString(c.getColumnIndex(column));
        // NULL columns become "", so the list and filter code can call string methods on every
        // field without null checks.
        return value == null ? "" : value;
    }

    /** Forgets an account's stored phonebook (and its version, so the next fetch runs). */
    public void deleteContacts(String account) {
        if (account == null) {
            return;
        }
        getWritableDatabase().delete(TABLE, "account = ?", new String[]{account});
        // Without a stored version, the next fetchContacts always goes to the network.
        prefs().edit().remove(PREF_STORED_VERSION + account).apply();
    }

    /** Replaces an account's stored phonebook with the given entries. */
    public void saveContacts(String account, List<UserProfile> profiles) {
        SQLiteDatabase db = getWritableDatabase();
        // The delete and the inserts share one transaction: if any insert throws, endTransaction
        // rolls everything back and the old rows stay.
        db.beginTransaction();
        try {
            db.delete(TABLE, "account = ?", new String[]{account});
            for (UserProfile p : profiles) {
                ContentValues values = new ContentValues();
                values.put("account", account);
                values.put("ssoid", p.getJid());
                values.put("full_name", p.getFullName());
                values.put("faculty_office", p.getMobile());
                values.put("dept_unit_code", p.getOfficeNumber());
                values.put("sty_pgm", p.getDepartment());
                values.put("sty_year", p.getTitle());
                values.put("sty_level", p.getCompany());
                values.put("tel_no", p.getAvatarUrl());
                values.put("employee_type", p.getStatus());
                values.put("domain", p.getEmail());
                // Replace on conflict means a reply that lists the same ssoid twice keeps the last
                // entry instead of failing.
                db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** Notes the phonebook version the backend now has; a later unforced fetch then refetches. */
    public void updatePhonebook(String version) {
        String account = currentAccount();
        if (account != null) {
            // A null version is stored as "", the same value fetchContacts compares a missing
            // version against.
            prefs().edit().putString(PREF_LATEST_VERSION + account, version == null ? "" : version).apply();
        }
    }

    /**
     * Fetches the signed-in user's phonebook from the backend and stores it, when forced, when
     * nothing is stored, or when the stored version is not the latest one. Runs on the calling
     * thread (a worker). Returns whether the stored phonebook is now fresh.
     */
    public boolean fetchContacts(boolean force) {
        HKBUService service = HKBUService.getInstance();
        String account = currentAccount();
        if (account == null) {
            return false;
        }
        SharedPreferences prefs = prefs();
        // Until updatePhonebook has recorded a version, the session's phonebook version counts as
        // the latest.
        String latest = prefs.getString(PREF_LATEST_VERSION + account, service.session.getPhonebookVersion());
        String stored = prefs.getString(PREF_STORED_VERSION + account, null);
        // Skips the network only if the call is not forced, a version was stored, it equals the
        // latest, and rows exist. For example, stored "7" with latest "7" returns true at once,
        // while latest "8" or an empty table fetches.
        if (!force && stored != null && stored.equals(latest == null ? "" : latest)
                && !getContacts(account).isEmpty()) {
            return true;
        }
        try {
            HttpClient httpClient = new ApiHttpClient();
            HttpPost post = new HttpPost("https://" + HKBUService.getDefaultServerHost() + "/im/api_HTTP.php");
            ProgressRequestBody body = new ProgressRequestBody(null);
            Charset utf8 = Charset.forName("UTF-8");
            body.addPart(new FormField("action", new CharsetStringBody("getPhonebook", utf8)));
            body.addPart(new FormField("username", new CharsetStringBody(service.session.getUsername(), utf8)));
            body.addPart(new FormField("password", new CharsetStringBody(service.session.getPassword(), utf8)));
            body.addPart(new FormField("version", new CharsetStringBody(service.session.getVersion(), utf8)));
            post.setEntity(body);
            HttpResponse response = httpClient.execute(post);
            String reply = EntityUtils.toString(response.getEntity(), "UTF-8");
            // Any status other than 200 returns false and leaves the rows and the stored version
            // as they were.
            if (response.getStatusLine().getStatusCode() != 200) {
                FileLog.error(TAG, "phonebook fetch failed with status " + response.getStatusLine().getStatusCode());
                return false;
            }
            // The domain from the user's settings is passed to the parser; with no settings it is
            // "".
            String domain = service.userData != null && service.userData.settings != null
                    ? service.userData.settings.domain : "";
            @SuppressWarnings("unchecked")
            List<UserProfile> profiles = new ContactResponseParser(domain).parse(new StringReader(reply));
            // A null parse result is treated as a rejected reply, and nothing is saved.
            if (profiles == null) {
                FileLog.error(TAG, "phonebook reply was not a successful phonebook: " + reply);
                return false;
            }
            saveContacts(account, profiles);
            // The stored version is written only after the rows are saved, so a save that throws
            // leaves it untouched. The sync time goes under a key built from the bare JID.
            prefs.edit().putString(PREF_STORED_VERSION + account, latest == null ? "" : latest)
                    .putLong(HKBUService.getBareJid() + ":contactsFragment:syncTimestamp", System.currentTimeMillis())
                    .apply();
            FileLog.debug(TAG, "stored " + profiles.size() + " phonebook entries for " + account);
            return true;
        } catch (Exception e) {
            FileLog.errorWithException(TAG, "phonebook fetch failed", e);
            // Network, parse and database errors all end here and return false.
            return false;
        }
    }

    /** The SSO id of the account's phonebook entry with this telephone number, or "". */
    public String getSsoidByTel(String account, String tel) {
        return findSsoid(account, "tel_no", tel);
    }

    /** The SSO id of the account's phonebook entry with this full name, or "". */
    public String getSsoidByName(String account, String name) {
        return findSsoid(account, "full_name", name);
    }

    private String findSsoid(String account, String column, String value) {
        // A null account or an empty value gives "" at once, without a query.
        if (account == null || value == null || value.length() == 0) {
            return "";
        }
        // column is always one of the two fixed names from the public callers, while the values
        // are bound as arguments. The "1" limits the result to the first exact, case-sensitive
        // match.
        Cursor c = getReadableDatabase().query(TABLE, new String[]{"ssoid"}, "account = ? AND " + column + " = ?",
                new String[]{account, value}, null, null, null, "1");
        try {
            return c.moveToFirst() ? c.getString(0) : "";
        } finally {
            c.close();
        }
    }

    private SharedPreferences prefs() {
        // Default shared preferences of the application context, where both version keys live.
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
