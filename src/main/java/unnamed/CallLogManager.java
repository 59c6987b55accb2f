/*
 * Keeps the call history in one SQLite table. The two static factories turn an ended SIP call or a
 * push payload into a CallLog, save inserts it as a new row, and getCallLogs reads every row back
 * newest first. One shared instance is built from the application context, so every caller goes
 * through the same database helper. Rows are never updated or deleted here; each save adds one.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.linphone.core.LinphoneCall;

/**
 * The call history: one row a SIP call or push call, with the other party, the direction or
 * outcome ("Incoming", "Outgoing", "Missed"), when it started and how long it lasted.
 */
public class CallLogManager extends SQLiteOpenHelper {

    private static CallLogManager instance;

    /** One call of the history. */
    public static class CallLog {
        public String sipUri;
        public String displayName;
        public String status;
        public long date;
        /**
         * Seconds; stays 0 for push calls, since only callLogFromCall sets it.
         */
        public int duration;
        /** The server's id of a push call; null for a SIP call. */
        public String callId;
    }

    private CallLogManager(Context context) {
        super(context, "calllog", null, 1);
    }

    public static synchronized CallLogManager getInstance(Context context) {
        if (instance == null) {
            // The application context lets the shared helper outlive whichever activity or service
            // asked for it first.
            instance = new CallLogManager(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The id column only orders rows: AUTOINCREMENT gives later inserts larger ids, which
        // getCallLogs uses to break ties between equal dates.
        db.execSQL("CREATE TABLE IF NOT EXISTS call_log(id INTEGER PRIMARY KEY AUTOINCREMENT, sip_uri TEXT, display_name TEXT,"
                + " status TEXT, date INTEGER, duration INTEGER, call_id TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * The record of a push call from its data: the caller's number and name, the server's call id,
     * and the status the call screen set ("Incoming" when it was handled); without one it was missed.
     */
    public static CallLog callLogFromPush(Map<String, Object> push) {
        CallLog log = new CallLog();
        log.sipUri = (String) push.get("caller_number");
        log.displayName = (String) push.get("caller_name");
        log.callId = (String) push.get("call");
        Object status = push.get("status");
        log.status = status != null ? status.toString() : "Missed";
        // date is the moment the push is recorded; duration keeps its default 0.
        log.date = System.currentTimeMillis();
        return log;
    }

    /** The record of a SIP call that just ended. */
    public static CallLog callLogFromCall(LinphoneCall call) {
        CallLog log = new CallLog();
        log.sipUri = call.getRemoteAddress().asStringUriOnly();
        log.displayName = call.getRemoteAddress().getDisplayName();
        log.duration = call.getDuration();
        // Outgoing calls are always "Outgoing"; an incoming call counts as answered only if it
        // lasted at least a second, so duration 0 gives "Missed".
        log.status = !call.isIncoming() ? "Outgoing" : log.duration > 0 ? "Incoming" : "Missed";
        // Back-dates the row to the call's start: a 90-second call ending at time T is stored with
        // date T − 90000 ms, and the 1000L keeps the product in long arithmetic.
        log.date = System.currentTimeMillis() - log.duration * 1000L;
        return log;
    }

    public void save(CallLog log) {
        ContentValues values = new ContentValues();
        values.put("sip_uri", log.sipUri);
        values.put("display_name", log.displayName);
        values.put("status", log.status);
        values.put("date", log.date);
        values.put("duration", log.duration);
        values.put("call_id", log.callId);
        // Each call adds a new row; callId is null for SIP calls, so that column stays NULL there.
        getWritableDatabase().insert("call_log", null, values);
    }

    /** The history, newest first. */
    public List<CallLog> getCallLogs() {
        List<CallLog> logs = new ArrayList<>();
        // Sorted by start time, then by insertion order for equal times, so the result is newest
        // first even for rows saved in the same millisecond.
        Cursor cursor = getReadableDatabase().query("call_log", null, null, null, null, null, "date DESC, id DESC");
        try {
            while (cursor.moveToNext()) {
                CallLog log = new CallLog();
                log.sipUri = cursor.getString(cursor.getColumnIndex("sip_uri"));
                log.displayName = cursor.getString(cursor.getColumnIndex("display_name"));
                log.status = cursor.getString(cursor.getColumnIndex("status"));
                log.date = cursor.getLong(cursor.getColumnIndex("date"));
                log.duration = cursor.getInt(cursor.getColumnIndex("duration"));
                log.callId = cursor.getString(cursor.getColumnIndex("call_id"));
                logs.add(log);
            }
        } finally {
            cursor.close();
        }
        return logs;
    }
}
