/*
 * Keeps chat messages, group-room records and contact vCards in one local SQLite database, reached
 * through a single lazily created helper instance. Messages are written through toContentValues
 * and read back through cursorToMessage, so those two methods must agree on every column name and
 * on how fields map to columns. Most queries and updates are limited to the current user by the
 * owner column, filled from the service singleton's own JID. Room methods keep the service's
 * in-memory room list in step with the muc_info and muc_participants tables, and vCard methods do
 * the same with the in-memory occupantsByJid map. Conversation and room listings combine per-key
 * message queries with unread counts and can be ordered with the two comparators.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.io.File;
import java.io.StringReader;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.jivesoftware.smackx.vcardtemp.provider.VCardProvider;
import org.linphone.HKBUService;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * One helper owns the whole schema. Its tables are created in onCreate, which saveRoom and
 * saveMessage also call before inserting; every statement there is create-if-not-exists, so
 * calling it again on an existing database does nothing.
 */
public class ChatDatabase extends SQLiteOpenHelper
{
    /**
     * Each value is what the groupType column of muc_info stores. getUnreadGroupCount tests only
     * for the Public value, so Private and IM rooms are counted together as non-public.
     */
    public enum GroupType
    {
        Public(0),
        Private(1),
        IM(2);

        private final int value;

        private GroupType(int value)
        {
            this.value = value;
        }

        public int getValue(){return value;}
    }

    // version 2 : adds column state to messages, existing rows get state 1
    // version 3 : adds column attachmentType to messages, existing rows get 0

    // Database properties
    private final static String DB_TAG = "ChatDatabase";
    /**
     * onUpgrade has one branch per version step. Raising this number needs a new branch there and
     * the same column declared in onCreate, so that fresh installs and upgraded databases end up
     * with the same messages table.
     */
    private final static int DB_VERSION = 3;
    public final static String DB_NAME = "chatMessageStore";
    /**
     * Shared by every caller once getInstance has built it. appContext is filled only in
     * getInstance and is later handed to SystemMessage.parse when a stored system message is read
     * back.
     */
    private static ChatDatabase instance;
    private Context appContext;

    // Private constructor
    private ChatDatabase(Context context)
    {
        super(context, DB_NAME, null, DB_VERSION);
    }

    // Single facade for database.
    public static synchronized ChatDatabase getInstance(Context context)
    {
        // The method is synchronized on the class, so two threads starting at once still build a
        // single helper. Only the first caller's context is used, and it is reduced to the
        // application context so no shorter-lived context is held by the singleton.
        if(instance==null)
        {
            instance = new ChatDatabase(context.getApplicationContext());
            // Must be set before any message with a systemMessage column is read, because
            // cursorToMessage passes this context to SystemMessage.parse.
            instance.appContext = context.getApplicationContext();
        }
        return instance;
    }

    // Escapes single quotes so a value can be embedded in a quoted SQL literal.
    private static String escape(String value)
    {
        // Doubling each quote keeps the value inside its quoted literal; for example it's becomes
        // it''s. String.valueOf turns a null argument into the text "null", so a null value
        // becomes that word in the SQL instead of SQL NULL.
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * Orders newest first by negating the timestamp comparison. A ChatRoom is compared by
     * lastMessage and a DataRecord by session, so mixed lists sort together; a DataRecord
     * without a session comes last. Any other pair compares as equal.
     */
    Comparator<Conversation> dateComparator = new Comparator()
    {
        // The comparator is declared raw, so compare receives Objects and casts both to
        // Conversation before the typed comparison runs.
        @Override
        public int compare(Object chatRoom, Object chatRoom2)
        {
            return compareByDate((Conversation) chatRoom, (Conversation) chatRoom2);
        }

        // Retrieve lastMessage in ChatRoom. Compare with that DataRecord.session. to retrieve newer date.
        public int compareByDate(Conversation lhs, Conversation rhs)
        {
            // Stays 0 for any pair that none of the branches below handles, which sorts it as
            // equal.
            int result = 0;
            // Only a DataRecord can count as empty; a ChatRoom is never checked for a null
            // lastMessage. Boolean.compare(true, false) is 1, so an empty left side sorts after a
            // dated right side, and two empty records compare as 0.
            boolean lhsEmpty = lhs instanceof DataRecord && ((DataRecord)lhs).lastMessage == null;
            boolean rhsEmpty = rhs instanceof DataRecord && ((DataRecord)rhs).lastMessage == null;
            // A DataRecord without a session (no shown last message) sorts after every dated entry.
            if(lhsEmpty || rhsEmpty)
                result = Boolean.compare(lhsEmpty, rhsEmpty);

            else if(lhs instanceof ChatRoom && rhs instanceof ChatRoom)
                result = -((ChatRoom)lhs).lastMessage.timestamp.compareTo(((ChatRoom)rhs).lastMessage.timestamp);

            else if(lhs instanceof DataRecord && rhs instanceof DataRecord)
                result = -((DataRecord)lhs).lastMessage.timestamp.compareTo(((DataRecord)rhs).lastMessage.timestamp);

            else if(lhs instanceof ChatRoom && rhs instanceof DataRecord)
                result = -((ChatRoom)lhs).lastMessage.timestamp.compareTo(((DataRecord)rhs).lastMessage.timestamp);

            else if(lhs instanceof DataRecord && rhs instanceof ChatRoom)
                result = -((DataRecord)lhs).lastMessage.timestamp.compareTo(((ChatRoom)rhs).lastMessage.timestamp);

            return result;
        }
    };

    /**
     * Orders ascending by text with no negation. A ChatRoom supplies its roomId and a DataRecord
     * its name, so mixed lists sort on one key whichever type each entry is.
     */
    Comparator<Conversation> idComparator = new Comparator()
    {
        @Override
        public int compare(Object chatRoom, Object chatRoom2)
        {
            return compareById((Conversation) chatRoom, (Conversation) chatRoom2);
        }

        // Compare ChatRoom and DataRecord entries by name.
        public int compareById(Conversation lhs, Conversation rhs)
        {
            int result = 0;
            if(lhs instanceof ChatRoom && rhs instanceof ChatRoom)
                result = ((ChatRoom)lhs).roomId.compareTo(((ChatRoom)rhs).roomId);

            else if(lhs instanceof DataRecord && rhs instanceof DataRecord)
                result = ((DataRecord)lhs).name.compareTo(((DataRecord)rhs).name);

            else if(lhs instanceof ChatRoom && rhs instanceof DataRecord)
                result = ((ChatRoom)lhs).roomId.compareTo(((DataRecord)rhs).name);

            else if(lhs instanceof DataRecord && rhs instanceof ChatRoom)
                result = ((DataRecord)lhs).name.compareTo(((ChatRoom)rhs).roomId);

            // Pairs that are neither ChatRoom nor DataRecord fall through with result 0 and
            // compare as equal.
            return result;
        }
    };

    /**********************************************************************************
     * MUC
     **********************************************************************************/

    // Insert a new muc room information
    public void saveRoom(ChatRoom room)
    {
        // The in-memory list is created on first use, so callers never see a null rooms list after
        // this method has run.
        if(HKBUService.getInstance().userData.rooms==null)
        {
            HKBUService.getInstance().userData.rooms = new ArrayList<ChatRoom>();
        }

        //check if I have room already
        int i = -1;
        if(HKBUService.getInstance().userData.rooms.size()>0)
        {
            for(ChatRoom roo : HKBUService.getInstance().userData.rooms)
            {
                // The loop runs over the whole list without stopping, so i ends on the index of
                // the last room whose roomId matches, or stays -1 when no room matches.
                i=roo.roomId.equals(room.roomId)?HKBUService.getInstance().userData.rooms.indexOf(roo):i;
            }
        }

        // Replacing at the same index keeps the room's position in the list; a room seen for the
        // first time goes on the end.
        if(i>=0)
        {
            HKBUService.getInstance().userData.rooms.remove(i);
            HKBUService.getInstance().userData.rooms.add(i, room);
        }
        else
        {
            HKBUService.getInstance().userData.rooms.add(room);
        }

        SQLiteDatabase db = this.getWritableDatabase();

        try
        {
            // Makes sure the tables exist before the insert; on a database that already has them,
            // each create-if-not-exists statement does nothing.
            onCreate(db);
            ContentValues mucValues = new ContentValues();
            mucValues.put("id", room.roomId);
            mucValues.put("name", room.roomName);
            mucValues.put("owner", HKBUService.getInstance().getOwnJid());
            mucValues.put("groupType", room.groupType);
            // insert returns the new row's rowid, or -1 on failure. Each participant row stores
            // that rowid as row_id, which is how getRoom and the delete statements join the two
            // tables. This method always inserts; saveOrUpdateRoom is what checks for an existing
            // row first.
            long insid = db.insert("muc_info", null, mucValues);

            // hasItems is checked on every pass, so a room with no participants list or an empty
            // one writes only its muc_info row.
            for (int l = 0; ValueChecks.hasItems(room.participants) && l < room.participants.size(); l++)
            {
                ContentValues values = new ContentValues();
                VCardContact contact = room.participants.get(l);
                // selected is stored as 1 or 0 in isOwner, and getRoom turns any value above 0
                // back into selected.
                values.put("isOwner", contact.selected?1:0);
                values.put("row_id", insid);
                values.put("participant", contact.vcard.getJabberId());
                db.insert("muc_participants", null, values);
            }
        }
        catch (Throwable tr)
        {
            // By this point the in-memory list has already been changed, so a failed insert leaves
            // memory and database out of step.
            android.util.Log.e("ChatDatabaseSaveCreatedRoom", "throwable occured", tr);
        }
    }

    // Batch insert muc information to database
    public void bulkSaveRooms(ArrayList<ChatRoom> rooms)
    {
        SQLiteDatabase db = this.getWritableDatabase();

        try
        {
            // The unnamed VALUES list relies on muc_info's column order: id, name, owner,
            // groupType.
            SQLiteStatement mucStatement = db.compileStatement( "INSERT INTO muc_info VALUES (?,?,?,?);");
            // All rooms and their participants go into one transaction. endTransaction in the
            // finally block commits only if setTransactionSuccessful was reached, so an exception
            // partway through rolls back every room in the batch.
            db.beginTransaction();

            for (ChatRoom room : rooms)
            {
                mucStatement.clearBindings();
                mucStatement.bindString(1, room.roomId);
                // When roomName is null, nothing is bound after clearBindings, so the name column
                // receives NULL.
                if(room.roomName!=null) mucStatement.bindString(2, room.roomName);
                mucStatement.bindString(3, HKBUService.getInstance().getOwnJid());
                mucStatement.bindLong(4, room.groupType);
                // executeInsert returns the rowid that this room's participant rows use as row_id.
                long mucRowId = mucStatement.executeInsert();
                // Positional columns again, in muc_participants order: row_id, participant,
                // isOwner.
                SQLiteStatement statement = db.compileStatement("INSERT INTO muc_participants VALUES (?,?,?);");

                for (VCardContact contact : room.participants)
                {
                    statement.clearBindings();
                    statement.bindLong(1, mucRowId);
                    statement.bindString(2, contact.vcard.getJabberId());
                    statement.bindLong(3, contact.selected?1:0);
                    statement.execute();
                }
            }

            db.setTransactionSuccessful();
        }
        catch (Exception e)
        {
            android.util.Log.e(DB_TAG, "bulkSaveChatRoom failed", e);
        }
        finally
        {
            db.endTransaction();
        }
    }

    // Delete reserved room
    public void deleteRoom(ChatRoom mucInfo)
    {
        // Removes the room's participants, its muc_info row and every message whose fromWhom
        // equals the room id.
        this.deleteRoomAndMessages(mucInfo, true);
    }

    // Delete messages under a reserved room
    // muc_participants need to be deleted first then muc_info
    public void deleteRoomAndMessages(ChatRoom mucInfo, boolean deleteMessages)
    {
        SQLiteDatabase db = this.getWritableDatabase();

        try
        {
            // Participant rows are found through a subquery on muc_info. If muc_info were deleted
            // first, the subquery would match nothing and the participant rows would stay behind.
            String sql = "delete from muc_participants where row_id in (select rowid from muc_info where id = '"+escape(mucInfo.roomId)+"' and owner='" + escape(HKBUService.getInstance().getOwnJid()) + "' )";

            db.execSQL(sql);
            db.execSQL("delete from muc_info where id = '"+escape(mucInfo.roomId)+"' and owner='" + escape(HKBUService.getInstance().getOwnJid()) + "';");

            // The match on fromWhom is exact, so only messages stored under exactly the room id
            // are removed.
            if(deleteMessages)
                db.execSQL("delete from messages where fromWhom = '"+escape(mucInfo.roomId)+"' and owner='" + escape(HKBUService.getInstance().getOwnJid()) + "';");
        }
        catch (Throwable tr)
        {
            android.util.Log.e(DB_TAG, "exception occured ", tr);
        }
    }

    /**********************************************************************************
     * Conversation
     **********************************************************************************/

    // Delete single conversation
    public void deleteConversation(String conversationName)
    {
        SQLiteDatabase db = this.getWritableDatabase();

        try
        {
            // An exact match on fromWhom, unlike getMessages, which matches jid as a prefix with
            // LIKE.
            String sql = "delete from messages where fromWhom = '" + escape(conversationName) + "' and owner='" + escape(HKBUService.getInstance().getOwnJid()) + "';";

            android.util.Log.v("ChatDatabase.deleteConversation", "RAW SQL: " + sql);
            db.execSQL(sql);
        }
        catch (Throwable tr)
        {
            android.util.Log.e(DB_TAG, "exception occured ", tr);
        }
    }

    // Delete message with given id
    public boolean deleteMessage(String messageId)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        Boolean deleted = false;
        try
        {
            // The bound parameter matches on id alone, with no owner condition, so every row with
            // that id is removed whatever its owner.
            int count = db.delete("messages", "id = ?", new String[]{messageId});
            // True when at least one row was removed; false for no match or when an exception was
            // caught.
            deleted = (count > 0);
        }
        catch (Throwable tr)
        {
            android.util.Log.e(DB_TAG, "exception occured ", tr);
        }

        return deleted;
    }

    // Return all single chat conversations, excluding hotline messages and group conversations.
    public ArrayList<DataRecord> getConversations()
    {
        ArrayList<DataRecord> sessions = new ArrayList<DataRecord>();
        SQLiteDatabase db = this.getReadableDatabase();
        // DISTINCT gives one row per peer. Hotline rows, and any fromWhom containing @conference,
        // are left out, so only one-to-one chats remain.
        String sql = "SELECT DISTINCT fromWhom FROM messages WHERE owner='" + escape(HKBUService.getInstance().getOwnJid()) + "' AND hotline_id IS NULL AND fromWhom NOT LIKE '%@conference%';";
        Cursor c = db.rawQuery(sql, null);

        c.moveToFirst();
        while (c.isAfterLast() == false)
        {
            DataRecord dataRecord = new DataRecord();
            dataRecord.name = c.getString( c.getColumnIndex( "fromWhom"));
            // Query type 5 orders newest first with LIMIT 1, so the list holds at most one
            // message, and the last element is the newest one.
            ArrayList<MessageItem> messages = this.getMessages(GETMESSAGES_STRAIGHT_LIMITTED_FIVE, dataRecord.name);
            // lastMessage is null when the peer has no rows or when its newest row was dropped by
            // getMessages' filter for no body, attachment or system message.
            dataRecord.lastMessage = ValueChecks.isListEmpty(messages) ? null : messages.get(messages.size() -1); // last message of the conversation
            // The vCard is looked up only when there is a message; a record without one keeps a
            // null vcard.
            dataRecord.vcard = dataRecord.lastMessage == null ? null : getVCard(dataRecord.name);
            // The unread count uses an exact fromWhom match, while the message lookup above uses a
            // prefix.
            dataRecord.count = getUnreadCount(dataRecord.name);

            sessions.add(dataRecord);
            c.moveToNext(); // move to next
        }

        // With dateComparator the newest conversations come first, and records whose lastMessage
        // is null go to the end.
        Collections.sort(sessions, dateComparator); // set sorting
        c.close();

        return sessions;
    }

    // Attach last message and unread count to each public room.
    public ArrayList<ChatRoom> getPublicRooms()
    {
        ArrayList<ChatRoom> rooms = null;

        // Returns null, not an empty list, when the service singleton does not exist.
        if(HKBUService.getInstance() == null)
            return rooms;

        // The rooms held by the service are updated in place, so callers and the service share the
        // same objects.
        rooms = HKBUService.getInstance().getPublicRooms();
        if(rooms != null)
        {
            for(ChatRoom room : rooms)
            {
                ArrayList<MessageItem> messages = this.getMessages(GETMESSAGES_STRAIGHT_LIMITTED_FIVE, room.roomId);
                // A room with no qualifying message keeps whatever lastMessage and unreadCount it
                // already had.
                if(messages != null  && messages.size() > 0)
                {
                    room.lastMessage = messages.get(messages.size() - 1);
                    room.unreadCount = getUnreadCount(room.roomId);
                }
            }
        }

        return rooms;
    }

    // Attach last message and unread count to each joined room.
    public ArrayList<ChatRoom> getJoinedRooms()
    {
        ArrayList<ChatRoom> rooms = null;

        // Same steps as getPublicRooms, applied to the service's joined rooms; null when the
        // service singleton does not exist.
        if(HKBUService.getInstance() == null)
            return rooms;

        rooms = HKBUService.getInstance().getJoinedRooms();
        if(rooms != null)
        {
            for(ChatRoom room : rooms)
            {
                ArrayList<MessageItem> messages = this.getMessages(GETMESSAGES_STRAIGHT_LIMITTED_FIVE, room.roomId);
                // As with public rooms, lastMessage and unreadCount are only set when a qualifying
                // message exists.
                if(!(messages == null)  && messages.size() > 0)
                {
                    room.lastMessage = messages.get(messages.size() - 1);
                    room.unreadCount = getUnreadCount(room.roomId);
                }
            }
        }

        return rooms;
    }

    // Returns all rooms stored for the current owner.
    public ArrayList<ChatRoom> getAllRooms()
    {
        ArrayList<ChatRoom> holder = new ArrayList<ChatRoom>();
        SQLiteDatabase db = this.getWritableDatabase();

        try
        {
            // DISTINCT * collapses only rows that match in every column, so the same id stored
            // with a different name or groupType still gives two rooms.
            Cursor c = db.rawQuery("select DISTINCT * from muc_info where owner = '" +escape(HKBUService.getInstance().getOwnJid()) + "';", null);

            if (c.moveToFirst())
            {
                do
                {
                    ChatRoom result = new ChatRoom();
                    // Columns 0 and 1 are muc_info's id and name, read by position into roomId
                    // and roomName.
                    result.roomId = c.getString(0);
                    result.roomName = c.getString(1);
                    // groupType is read by column name, while id and name are read by position.
                    result.groupType = (int)c.getLong(c.getColumnIndex("groupType"));
                    holder.add(result);
                }
                while (c.moveToNext());

                c.close();
            }
        }
        catch (Throwable tr)
        {
            android.util.Log.e("ChatsDatabase", "I'm in getMUCs, throwable", tr);
        }

        return holder;
    }

    /**********************************************************************************
     * Message
     **********************************************************************************/

    public synchronized boolean saveMessage(MessageItem messageItem)
    {
        // False for a null item, a duplicate, or a failed insert; true only when a new row is
        // written.
        boolean result = false;

        if (messageItem != null)
        {
            SQLiteDatabase db = this.getWritableDatabase();
            // The check matches the table's (id, owner) primary key, so a message already stored
            // for this user is skipped and logged instead of being inserted.
            Cursor cursor = db.rawQuery("select count(*) from messages WHERE id='" + escape(messageItem.messageId)+ "' AND owner='" + escape(HKBUService.getInstance().getOwnJid()) + "'",  null);
            cursor.moveToFirst();

            // count(*) always returns one row.
            int count = cursor.getInt(0);
            cursor.close();

            if (count != 0)	// it exist. cannot insert with the same id
            {
                android.util.Log.v(DB_TAG, "Has duplicate MessageItem with id" + messageItem.messageId);
            }
            else // !exist
            {
                long inserted = -1;
                try{
                    // Makes sure the tables exist before inserting; it does nothing once they are
                    // there.
                    onCreate(db);
                    ContentValues values = toContentValues(messageItem);
                    inserted = db.insert("messages", null, values);
                    android.util.Log.e(DB_TAG, "insid is " + inserted);
                }
                catch (Throwable tr){
                    android.util.Log.e(DB_TAG, "error inserting ", tr);
                }
                // insert returns -1 on failure and a positive rowid on success, so only a real new
                // row counts as saved.
                result = inserted > 0;
            }
        }

        return result;
    }

    // Retrieve all chat histories related to given contact.
    public ArrayList<MessageItem> getMessages(String jid)
    {
        // Type 0 returns every non-hotline-filtered message under the jid prefix, oldest first.
        return getMessages(GETMESSAGES_STRAIGHT, jid);
    }

    // Query types for getMessages
    private static int GETMESSAGES_STRAIGHT = 0;
    /**
     * Type 5 adds hotline_id IS NULL and orders newest first with LIMIT 1, so it yields at most
     * one message. Callers use it to find a conversation's last message.
     */
    private static int GETMESSAGES_STRAIGHT_LIMITTED_FIVE = 5;

    // Retrieve chat histories for the given key with a specific query type.
    // Types 1 and 3 return every message; the other types skip hotline and empty messages.
    public ArrayList<MessageItem> getMessages(int what, String jid)
    {
        ArrayList<MessageItem> messages = new ArrayList<MessageItem>();
        SQLiteDatabase db = this.getReadableDatabase();

        // Decide which query condition by given what
        String condition = "";
        // Only types 1 and 3 keep this true; every other type drops hotline rows and messages with
        // no content.
        boolean includeAll = true;

        switch(what)
        {
            case 0:
            case 5:
                // LIKE with a trailing % matches jid as a prefix, so a jid of a@b also picks up
                // rows stored under a@b/phone.
                condition = "fromWhom like '" + escape(jid) + "%'" + (what == 5 ? " and hotline_id IS NULL" : "");
                includeAll = false;
                break;

            case 1:
                // Type 1 selects every message of one hotline by exact hotline_id.
                condition = "hotline_id = '" + escape(jid) + "'";
                break;

            case 3:
                // hotline_agent_caseId holds the extension's caseNumber, as written by
                // toContentValues.
                condition = "hotline_agent_caseId = '" + escape(jid) + "'";
                break;

            case 4:
                // Type 4 keeps the prefix match and adds isread = 0, giving unread messages only.
                condition = "fromWhom like '" + escape(jid) + "%' and isread = 0";
                includeAll = false;
                break;

            default:
                includeAll = false;
                break;
        }

        String propertyField = "owner";
        // Every query is scoped to the current owner. Type 5 sorts by dateRec descending with
        // LIMIT 1; every other type sorts ascending, giving oldest first.
        String sql = "select rowid, * from messages where " + condition + " and " + propertyField + " = '" + escape(HKBUService.getInstance().getOwnJid()) + "'"+
                " order by " +"dateRec" + "  " + (what==5?"desc LIMIT 1;":"asc ;");
        android.util.Log.v("ChatDatabase - getMessages", "SQL is: " + sql);

        try
        {
            Cursor cursor = db.rawQuery(sql, null);
            cursor.moveToFirst();
            // The row count is read once and each row is reached with moveToPosition, so the loop
            // visits every row exactly once.
            int rowCount = cursor.getCount();

            android.util.Log.v("ChatDatabase - getMessages", "Cursor count: " + cursor.getCount());

            // Loop row for each message
            for(int i = 0; i < rowCount; ++i)
            {
                cursor.moveToPosition(i);
                MessageItem messageItem = cursorToMessage(cursor);
                // For a group message, an incoming sender is the bare form of the stored actual
                // sender. Otherwise an incoming sender is fromJid, and any outgoing message gets
                // the user's own vCard.
                if(ValueChecks.isNotEmpty(messageItem.groupJid))
                    messageItem.sender  = this.getVCard( messageItem.incoming?JidUtils.getBareJid(messageItem.groupJid):HKBUService.getInstance().getOwnJid());
                else
                    messageItem.sender  = this.getVCard(messageItem.incoming?messageItem.fromJid:HKBUService.getInstance().getOwnJid());

                // Otherwise skip hotline messages and messages without body, file attachment or system message.
                if(includeAll)
                    messages.add(messageItem);
                else if(messageItem.groupInfo == null)
                    if(ValueChecks.isNotEmpty(messageItem.body) || messageItem.fileAttachment != null || messageItem.attachment!=null)
                        messages.add(messageItem);

                android.util.Log.e("ChatDatabase - getMessages", "Got MessageItem: " + messageItem.toString());
            }

            cursor.close();
        }
        catch (Throwable tr)
        {
            android.util.Log.e("ChatDatabase - getMessages", "error extracting ", tr);
        }

        return messages;
    }

    /**
     * All four tables are created only if absent. messages has a composite (id, owner) key, so one
     * message id can exist once per user.
     */
    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // create table for archive
        db.execSQL("create table if not exists  messages" +
                "(id text " +
                ",fromWhom text" +
                ",dateRec long" +
                ",bodytext text" +
                ",isIncoming long" +
                ",fid text" +
                ",fname text" +
                ",ftype text" +
                ",fsize long"+
                ",flocation text" +
                ",thumbnailLocation text" +
                ",hasThumbnail long" +
                ",attachmentType int" +
                ",isDelivered long" +
                ",state integer" +
                ",result long" +
                ",enqueueId long" +
                ",owner text" +
                ",mucActualSender text" +
                ",isread long" +
                ",hotline_id text" +
                ",hotline_flag long" +
                ",hotline_student text" +
                ",hotline_agent text"+
                ",hotline_agent_caseId text" +
                ",systemMessage text" +
                ",PRIMARY KEY (id, owner)" +
                ");");

        // muc_info declares no key, so its implicit rowid is what muc_participants.row_id points
        // to.
        db.execSQL("create table if not exists  muc_info" +
                "(id text" +
                ",name text" +
                ",owner text" +
                ",groupType long);");

        // create for participants
        db.execSQL( "create table if not exists  muc_participants" +
                "(row_id long" +
                ",participant text" +
                ", isOwner long);");

        // vcard rows are keyed by JID alone and have no owner column, so every user on the device
        // shares them.
        db.execSQL( "create table if not exists  vcard(id text primary key, nickname text, vcardxml text)" );
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Each branch handles one step and backfills existing rows: state 1 for version 2,
        // attachmentType 0 for version 3; an older database runs every step it lacks. onCreate
        // already declares both columns, so fresh installs never run these statements.
        if(oldVersion < 2 && newVersion >= 2)
        {
            db.execSQL("ALTER TABLE messages ADD COLUMN state integer;");
            // ALTER TABLE ADD COLUMN leaves existing rows NULL, which is why each added column is
            // followed by an UPDATE over every row.
            db.execSQL("UPDATE messages SET state = 1;");
        }
        if(oldVersion < 3 && newVersion >= 3)
        {
            db.execSQL("ALTER TABLE messages ADD COLUMN attachmentType integer;");
            db.execSQL("UPDATE messages SET attachmentType = 0;");
        }
    }

    /**
     * Writes every value from toContentValues into the row matching the message id and current
     * owner. update sets only the keys present, so file and hotline columns keep their old values
     * when the item has no attachment or extension. A missing row is not inserted; the count is
     * then 0.
     */
    public synchronized void updateMessage(MessageItem message)
    {
        if (message != null)
        {
            SQLiteDatabase db = this.getWritableDatabase();

            try
            {
                ContentValues values = toContentValues(message);
                int count = db.update("messages", values, "id = '"+ escape(message.messageId) + "' and owner = '" + escape(HKBUService.getInstance().getOwnJid()) + "'", null);
                android.util.Log.e("ChatDatabase", "in updating count is " + count);
            }
            catch (Throwable tr)
            {
                android.util.Log.e("ChatDatabaseExtractingSix", "error updating ", tr);
            }

            android.util.Log.e("ChatDatabaseExtractingSix", "updated messageItem");
        }
    }

    /**
     * Converts a MessageItem object to a ContentValues object
     * @param messageItem
     * Messasge item.
     * @return
     * A {@link ContentValues} object filled with data from MessageItem.
     */
    ContentValues toContentValues(MessageItem messageItem)
    {
        // Returns null for a null item. Otherwise the keys below are exactly the column names that
        // cursorToMessage reads back.
        ContentValues values = null;

        if (messageItem != null)
        {
            values = new ContentValues();
            values.put("id", messageItem.messageId);
            android.util.Log.e("ChatDatabaseSaveMessageItem", "item id is " + messageItem.messageId);
            values.put("fromWhom", messageItem.fromJid);
            // Stored as epoch milliseconds; cursorToMessage wraps the number back into a
            // java.sql.Date.
            values.put("dateRec", messageItem.timestamp.getTime());
            values.put("bodytext", messageItem.body);
            // The owner always comes from the current user, never from the item, which ties every
            // saved message to whoever is logged in.
            values.put("owner", HKBUService.getInstance().getOwnJid());
            values.put("mucActualSender", messageItem.groupJid);
            // isread is filled from the seen flag, and cursorToMessage reads it back into
            // seen. The unread queries count rows where this value is 0.
            values.put("isread", messageItem.seen ? 1 : 0);
            // getStatus and setStatus carry the state code both ways. markDelivered,
            // markReceivedByRemote and markFailed change the same column directly.
            values.put("state", messageItem.getStatus());

            values.put("isIncoming", messageItem.incoming ? 1 : 0);

            if(messageItem.fileAttachment != null)
            {
                values.put("fid", messageItem.fileAttachment.fileId);
                // completed goes to the result column and uploadedBytes to enqueueId;
                // cursorToMessage reverses both, reading result == 1 as completed.
                values.put("result", messageItem.fileAttachment.completed);
                values.put("enqueueId", messageItem.fileAttachment.uploadedBytes);
                values.put("fname", messageItem.fileAttachment.fileName);
                values.put("ftype", messageItem.fileAttachment.fileType);
                values.put("fsize", messageItem.fileAttachment.fileSize);
                if(messageItem.fileAttachment.file != null)
                    values.put("flocation", messageItem.fileAttachment.file.getAbsolutePath());

                values.put("hasThumbnail",  messageItem.fileAttachment.thumbnail?1:0);
                values.put("attachmentType", messageItem.fileAttachment.attachmentType);
                if(messageItem.fileAttachment.localFile!=null)
                {
                    values.put("thumbnailLocation", messageItem.fileAttachment.localFile.getAbsolutePath());
                }
            }

            if(messageItem.attachment != null)
            {
                // The serialized text is what SystemMessage.parse receives when the row is read
                // back.
                values.put("systemMessage", messageItem.attachment.serialize());
            }

            if(messageItem.groupInfo!=null)
            {
                // caseId is stored in hotline_agent and caseNumber in hotline_agent_caseId.
                // cursorToMessage reverses this, and queries on hotline_agent_caseId therefore
                // match on caseNumber.
                values.put("hotline_id", messageItem.groupInfo.agentId);
                values.put("hotline_flag", messageItem.groupInfo.flag);
                values.put("hotline_student", messageItem.groupInfo.student);
                values.put("hotline_agent", messageItem.groupInfo.caseId);
                values.put("hotline_agent_caseId", messageItem.groupInfo.caseNumber);
                android.util.Log.e("ChatDatabaseMessageItemToContentValues", " values is " + values);
            }
        }

        return values;
    }

    /**
     * Converts a cursor row to a MessageItem object
     * @param cursor
     * @return MessageItem
     */
    MessageItem cursorToMessage(final Cursor cursor)
    {
        // Every column is looked up by name, so the method works on rows from both select * and
        // select rowid, * queries. It returns null only for a null cursor and expects the cursor
        // to be positioned on a row.
        MessageItem messageItem = null;

        if (cursor != null)
        {
            String messageId = cursor.getString(cursor.getColumnIndex("id"));
            String fromJid = cursor.getString(cursor.getColumnIndex("fromWhom"));
            java.sql.Date dateRecorded = new java.sql.Date(cursor.getLong(cursor.getColumnIndex("dateRec")));
            String body = cursor.getString( cursor.getColumnIndex("bodytext"));

            // Any value above 0 counts as incoming, matching the 1 or 0 written by
            // toContentValues.
            boolean isIncoming = cursor.getLong(cursor.getColumnIndex("isIncoming")) > 0;
            android.util.Log.e("ChatDatabase", "extracting 3 isIncoming is " + isIncoming);

            String fileId = cursor.getString(cursor.getColumnIndex("fid"));
            String fileName = cursor.getString(cursor.getColumnIndex("fname"));
            String fileType = cursor.getString(cursor.getColumnIndex("ftype"));
            android.util.Log.e("ChatDatabase", "extracting 4");
            long fileSize = cursor.getLong(cursor.getColumnIndex("fsize"));

            String fileLocation = cursor.getString(cursor.getColumnIndex("flocation"));
            // An empty or null path gives no File, so the attachment is built without one.
            File file = ValueChecks.isNotEmpty(fileLocation)? new File(fileLocation):null;

            String thumbnailLocation = cursor.getString(cursor.getColumnIndex("thumbnailLocation"));
            android.util.Log.e("ChatDatabase", "error extracting 5");

            File local = ValueChecks.isNotEmpty(thumbnailLocation)?new File(thumbnailLocation):null;
            boolean hasThumbnail = cursor.getLong(cursor.getColumnIndex("hasThumbnail")) > 0;
            int attachmentType = cursor.getInt(cursor.getColumnIndex("attachmentType"));

            // Only 1 counts as read, so a NULL isread is read back as unseen.
            boolean isread = (cursor.getLong(cursor.getColumnIndex("isread")) == 1);

            boolean result = (cursor.getLong(cursor.getColumnIndex("result")) == 1);
            if (cursor.getLong(cursor.getColumnIndex("isDelivered")) == 1);
            // A NULL state reads as 0 through getInt.
            int status = cursor.getInt(cursor.getColumnIndex("state"));
            long enqueueId = cursor.getLong(cursor.getColumnIndex("enqueueId"));

            android.util.Log.e("ChatDatabaseExtractingSix", "error extracting 6, isread is " + isread);

            AttachmentExtension attachment = null;
            // The attachment exists only when fid is non-empty; file columns stored without an id
            // are ignored.
            if(ValueChecks.isNotEmpty(fileId))
            {
                attachment = new AttachmentExtension(file, fileId, fileName, fileType, fileSize, hasThumbnail,attachmentType);
                attachment.completed = result;
                attachment.uploadedBytes = enqueueId;

                if(local != null)
                    attachment.setLocalFile(local);
            }

            // Extract all hotline val from database to HotlineExtension class
            String hotlineId = cursor.getString(cursor.getColumnIndex("hotline_id"));
            HotlineExtension hotlineExtension = null;
            // Without a hotline id, the other hotline columns are not read and groupInfo stays
            // null.
            if(ValueChecks.isNotEmpty(hotlineId))
            {
                hotlineExtension = new HotlineExtension();
                hotlineExtension.agentId = hotlineId;
                hotlineExtension.flag = cursor.getInt(cursor.getColumnIndex("hotline_flag"));
                hotlineExtension.student = cursor.getString(cursor.getColumnIndex("hotline_student"));
                hotlineExtension.caseNumber = cursor.getString(cursor.getColumnIndex("hotline_agent_caseId"));
                hotlineExtension.caseId = cursor.getString(cursor.getColumnIndex("hotline_agent"));
            }

            android.util.Log.e("ChatDatabase", "error extracting 7");

            messageItem = new MessageItem(messageId, isIncoming, fromJid, dateRecorded, attachment);
            messageItem.body = body;
            messageItem.groupInfo = hotlineExtension;
            messageItem.seen = isread;
            messageItem.setStatus(status);

            messageItem.groupJid = cursor.getString(cursor.getColumnIndex("mucActualSender"));

            String msg = cursor.getString(cursor.getColumnIndex("systemMessage"));
            if(ValueChecks.isNotEmpty(msg))
            {
                // Parsing needs appContext, which getInstance sets; a stored system message
                // replaces the file-based attachment in messageItem.attachment.
                messageItem.attachment = SystemMessage.parse(appContext, msg);
            }

        }

        return messageItem;
    }

    // Look up and return [MessageItem] by given id.
    public MessageItem getMessage(String messageId)
    {
        // Looks the id up without an owner condition and returns the first matching row, or null
        // when none exists.
        MessageItem message = null;
        SQLiteDatabase DB = getReadableDatabase();

        Cursor cursor = DB.query("messages", null, "id=?", new String[]{ messageId},null, null,null, null);
        if(cursor != null)
        {
            if (cursor.moveToFirst())
                message = cursorToMessage(cursor);

            cursor.close();
        }

        return message;
    }

    // Marks the message as delivered and sent, unless it was already received by the remote side.
    public void markDelivered(String messageId)
    {
        SQLiteDatabase db = this.getWritableDatabase();

        try
        {
            // The state is read before updating, so a late delivery notice cannot move a message
            // back from ReceivedByRemote to Sent. The read matches on id only, while the update
            // below is owner-scoped.
            Cursor c = db.query("messages", null,"id=?",new String[]{messageId}, null, null, null, null);
            if (c != null)
            {
                // already set received by remote
                if(c.moveToFirst())
                    if (c.getInt(c.getColumnIndex("state")) == MessageItem.Status.ReceivedByRemote.getCode())
                    {
                        c.close();
                        return;
                    }

                c.close();
            }

            ContentValues values = new ContentValues();
            // Sets both the isDelivered flag and the Sent state. cursorToMessage builds status
            // only from state.
            values.put("isDelivered", 1);
            values.put("state", MessageItem.Status.Sent.getCode());

            db.update("messages", values, "id = '" + escape(messageId) + "' and owner = '" + escape(HKBUService.getInstance().getOwnJid()) + "'", null);
        }
        catch (Throwable tr)
        {
            android.util.Log.i("ChatDatabaseMessageReceiptReceivedListener", " message id "+ messageId +"setting delivered, throwable occured", tr);
        }
    }

    // Change chat message's state to received by remote.
    public void markReceivedByRemote(String messageId)
    {
        android.util.Log.d(DB_TAG, "setIsReceivedByRemote: " + messageId);
        SQLiteDatabase db = this.getWritableDatabase();

        try
        {
            ContentValues values = new ContentValues();
            // Set unconditionally; no earlier state is checked before the update.
            values.put("state", MessageItem.Status.ReceivedByRemote.getCode());
            int count = db.update("messages", values, "id = '" + escape(messageId) + "' and owner = '" + escape(HKBUService.getInstance().getOwnJid()) + "'", null);
            android.util.Log.d(DB_TAG, "rows affected: " + count);
        }
        catch (Throwable tr)
        {
            android.util.Log.i("ChatDatabaseMessageReceiptReceivedListener", " message id " + messageId + "setting isReceivedByRemote, throwable occured", tr);
        }
    }

    /**
     * Sets Failed unconditionally for the id and current owner, so it overwrites any earlier
     * state, ReceivedByRemote included. Exceptions are logged and swallowed.
     */
    public void markFailed(String messageId){

        SQLiteDatabase db = this.getWritableDatabase();

        try
        {
            ContentValues values = new ContentValues();
            values.put("state", MessageItem.Status.Failed.getCode());
            db.update("messages", values, "id = '" + escape(messageId) + "' and owner = '" + escape(HKBUService.getInstance().getOwnJid()) + "'", null);
        }
        catch (Throwable tr)
        {
            android.util.Log.i("ChatDatabaseMessageReceiptReceivedListener", " message id "+ messageId +"setting isReceivedByRemote, throwable occured", tr);
        }
    }

    // Get unread message match given jid
    public int getUnreadCount(String jid)
    {
        int i = 0;
        SQLiteDatabase db = this.getReadableDatabase();

        try
        {
            // fromWhom must match jid exactly, so rows stored under a longer JID with a resource
            // part are not counted.
            String sql = "select count(*) from messages where isread = 0 " + " and fromWhom = '" + escape(jid) + "' and owner='" + escape(HKBUService.getInstance().getOwnJid()) + "';";
            android.util.Log.e("ChatsListAdapaterUnreadCount", "sql is " + sql);
            Cursor cc = db.rawQuery(sql, null);

            if (cc.moveToFirst())
                i = cc.getInt(0);

            cc.close();
        }
        catch (Throwable tr)
        {
            android.util.Log.e("ChatsListAdapaterUnreadCount", "Throwable occured", tr);
        }

        // Stays 0 when no row matches or when an exception was caught.
        return i;
    }

    // Get unread message count of public groups, or of all other groups.
    public int getUnreadGroupCount(boolean isPublic)
    {
        SQLiteDatabase db = this.getReadableDatabase();
        // With isPublic true, only rooms of groupType 0 count; with false, groupType 1 and 2 are
        // counted together. For example, unread messages in one Private and one IM room add to a
        // single total.
        String lookupCondition = isPublic?
                "SELECT id FROM muc_info WHERE groupType = " + GroupType.Public.getValue() + " AND owner = '" + escape(HKBUService.getInstance().getOwnJid()) + "'" :
                "SELECT id FROM muc_info WHERE groupType != " + GroupType.Public.getValue() + " AND owner = '" + escape(HKBUService.getInstance().getOwnJid()) + "'" ;

        // A message counts when its fromWhom equals a room id owned by the current user. This
        // method has no try block, so a query error reaches the caller.
        String sql = "SELECT COUNT(*) FROM messages WHERE isread = 0 " + " AND fromWhom IN (" + lookupCondition + ") AND owner='" + escape(HKBUService.getInstance().getOwnJid()) + "';";
        android.util.Log.e("ChatsListAdapaterUnreadCount", "sql is " + sql);

        Cursor c = db.rawQuery(sql, null);
        int unreadGroupCount = 0;

        if(c.moveToFirst())
        {
            unreadGroupCount = c.getInt(0);
        }

        c.close();
        return unreadGroupCount;
    }

    // Get total unread chat histories.
    public int getTotalUnreadCount()
    {
        SQLiteDatabase db = this.getReadableDatabase();

        try
        {
            // Counts every unread row of the user, hotline and room messages included.
            String sql = "select count(*) from messages where isread = 0 " + " and owner='" + escape(HKBUService.getInstance().getOwnJid()) + "';";
            android.util.Log.e("ChatsListAdapaterUnreadCount", "sql is " + sql);

            Cursor cursor = db.rawQuery(sql, null);
            // A count(*) query always yields one row, so getCount is 1 and is then replaced by the
            // actual count from that row.
            int count = cursor.getCount();
            cursor.moveToFirst();

            if(count > 0)
                count = cursor.getInt(0);

            cursor.close();
            return count;
        }
        catch (Throwable tr)
        {
            android.util.Log.e("ChatsListAdapaterUnreadCount", "Throwable occured", tr);
        }

        return 0;
    }


    /**
     * Replaces the room in the in-memory list, keeping the old entry's chat, then rewrites name
     * and groupType in muc_info and rebuilds its participant rows. A room with no stored muc_info
     * row gets no new row here; saveOrUpdateRoom routes new rooms to saveRoom.
     */
    public void updateRoomInfo(ChatRoom room)
    {
        android.util.Log.d(DB_TAG, "updateRoomInfo start");

        if(room==null)
        {
            return;
        }

        if(HKBUService.getInstance().userData.rooms==null)
        {
            HKBUService.getInstance().userData.rooms = new ArrayList<ChatRoom>();
        }

        int i=-1;
        if(HKBUService.getInstance().userData.rooms.size()>0)
        {
            for(ChatRoom roo : HKBUService.getInstance().userData.rooms)
            {
                if(roo.roomId.equals(room.roomId))
                {
                    i=HKBUService.getInstance().userData.rooms.indexOf(roo);
                    // The stored chat object is carried over from the old entry, so replacing the
                    // room keeps its chat.
                    room.chat = roo.chat;
                }
            }
        }

        if(i>=0)
        {
            HKBUService.getInstance().userData.rooms.remove(i);
            HKBUService.getInstance().userData.rooms.add(i,room);
        }
        else{
            HKBUService.getInstance().userData.rooms.add(room);
        }


        ContentValues values = new ContentValues();
        values.put("name", room.roomName);
        values.put("groupType", room.groupType);
        String where = "id = '"+escape(room.roomId)+"' and owner = '" + escape(HKBUService.getInstance().getOwnJid()) + "';";
        SQLiteDatabase db = this.getWritableDatabase();
        db.update("muc_info", values, where, null);

        // Participants reference the room by its rowid
        long insid = 0;
        // The rowid is read after the update. When no muc_info row matches, insid stays 0 and the
        // new participant rows point at row_id 0.
        Cursor rowIdCursor = db.rawQuery("select rowid from muc_info where " + where, null);
        if(rowIdCursor.moveToFirst())
            insid = rowIdCursor.getLong(0);
        rowIdCursor.close();

        String where2 = "delete from muc_participants where row_id in (select rowid from muc_info where id = '"+escape(room.roomId)+"' and owner='" + escape(HKBUService.getInstance().getOwnJid()) + "' )";
        android.util.Log.d(DB_TAG, where2);
        // Old participants are deleted outside the transaction below, so they are gone even if the
        // reinsert fails.
        db.execSQL(where2);

        android.util.Log.d(DB_TAG, "insert participant start");
        try
        {
            SQLiteStatement statement = db.compileStatement( "INSERT INTO muc_participants VALUES (?,?,?);");
            // The inserts run in one transaction; endTransaction in finally commits only once
            // setTransactionSuccessful has run.
            db.beginTransaction();

            if(room.participants!=null && room.participants.size()>0)
            {
                for (VCardContact contact : room.participants)
                {
                    statement.clearBindings();
                    statement.bindLong(1, insid);
                    statement.bindString(2, contact.vcard.getJabberId());
                    statement.bindLong(3, contact.selected?1:0);
                    statement.execute();
                }
            }

            db.setTransactionSuccessful();
            android.util.Log.d(DB_TAG, "insert participant end");
        }
        catch (Exception e)
        {
            android.util.Log.e(DB_TAG, "updateRoomInfo participant insert failed", e);
        }
        finally
        {
            db.endTransaction();
        }
        android.util.Log.d(DB_TAG, "updateRoomInfo end");
    }

    // Check and call update, if it has stored. Otherwise save as new one.
    public void saveOrUpdateRoom(ChatRoom room)
    {
        if(room == null)
            return;

        SQLiteDatabase db = this.getReadableDatabase();
        // Existence is checked by room id and current owner, the same key that updateRoomInfo's
        // WHERE clause uses.
        Cursor cursor = db.rawQuery( "select * from muc_info where id = '"+escape(room.roomId)+"' and owner='" +  escape(HKBUService.getInstance().getOwnJid()) + "';", null);

        if(cursor.getCount()==0)
        {
            //not exist
            cursor.close();
            this.saveRoom(room);
        }
        else
        {
            cursor.close();
            this.updateRoomInfo(room);
        }

    }
    // Get one vCard in vcard table, with given jid.
    public VCardContact getVCard(String jid)
    {
        android.util.Log.v(DB_TAG, "getVCard start");

        // Creates the user data and occupant map if missing, so the cache lookup below cannot hit
        // a null map.
        if(HKBUService.getInstance().userData == null)
            HKBUService.getInstance().userData = new ChatState();

        if(HKBUService.getInstance().userData.occupantsByJid == null)
        {
            HKBUService.getInstance().userData.occupantsByJid = new HashMap<String, VCardContact>();
        }

        // The in-memory map is checked first; only a miss reads the vcard table.
        VCardContact occupant = HKBUService.getInstance().userData.occupantsByJid.get(jid); // get occupant according to jid

        if(occupant != null)
        {
            // A cached contact without an avatar loads it from media storage on this call.
            if(occupant.avatar == null)
                occupant.avatar = MediaStorage.loadAvatar(jid);
        }
        else // has no occupant
        {
            SQLiteDatabase db = this.getReadableDatabase();
            occupant = null;

            try
            {
                // The vcard table has no owner column, so the lookup is by JID alone. With no row,
                // null is returned and nothing is cached.
                Cursor cl = db.rawQuery( "select * from vcard where id = '"+escape(jid)+"';", null);

                if(cl.getCount() > 0 )
                {
                    cl.moveToFirst();
                    String text = cl.getString(cl.getColumnIndex("vcardxml"));
                    String nickname = cl.getString(cl.getColumnIndex("nickname"));

                    occupant = new VCardContact();

                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    XmlPullParser parser = factory.newPullParser();
                    parser.setInput(new StringReader(text));

                    // Stored text starting with <iq goes through the parse overload taking an
                    // extra argument; any other text uses the single-argument parse.
                    if(text.startsWith("<iq"))
                    { // IQ
                        VCardProvider cardProvider = new VCardProvider();
                        occupant.vcard = cardProvider.parse(parser, 1);
                    }
                    else{ // VCard
                        VCardProvider cardProvider = new VCardProvider();
                        occupant.vcard = cardProvider.parse(parser);
                    }
                    // The JID and nickname are set from the lookup key and the nickname column,
                    // overriding whatever the parsed XML held.
                    occupant.vcard.setJabberId(jid);
                    occupant.vcard.setNickName(nickname);

                    if(occupant.avatar == null) {
                        occupant.avatar = MediaStorage.loadAvatar(jid);
                    }

                    // Caching here means the next call for this JID is answered from memory.
                    HKBUService.getInstance().userData.occupantsByJid.put(jid, occupant); // update field 'occupantsByJid' with key 'jid' and value 'occupant'
                }
                else{
                    occupant = null;
                }

                cl.close();
            }
            catch(Throwable tr)
            {
                android.util.Log.e("ChatDatabaseSaveVCard", "exception occured", tr);
            }

            android.util.Log.v(DB_TAG, "getVCard end");
        }

        return occupant;
    }

    // Batch insert from the vCard list.
    public void bulkSaveVCards(ArrayList<VCardContact> vcards)
    {
        // Without the service, its user data or the occupant map, nothing is saved and the method
        // just logs.
        if(HKBUService.getInstance() == null || HKBUService.getInstance().userData == null || HKBUService.getInstance().userData.occupantsByJid == null)
        {
            android.util.Log.d(DB_TAG, "No vCard in initialize information");
            return;
        }


        if(HKBUService.getInstance().userData.occupantsByJid == null)
            HKBUService.getInstance().userData.occupantsByJid = new HashMap<String, VCardContact>();

        SQLiteDatabase db = this.getWritableDatabase();

        for(VCardContact vcard : vcards)
        {
            try
            {
                // Insert or update is chosen by the in-memory map; the insert replaces a stored row.
                VCardContact cl = HKBUService.getInstance().userData.occupantsByJid.get(vcard.vcard.getJabberId());
                if(cl == null)
                {
                    ContentValues values = new ContentValues();
                    values.put("id", vcard.vcard.getJabberId());
                    values.put("nickname", vcard.vcard.getNickName());
                    // The stored XML is what getVCard later parses back into a VCard.
                    values.put("vcardxml", vcard.vcard.toXML().toString());
                    // replace overwrites any row with the same JID key, so a contact missing from
                    // the map but present in the table is rewritten instead of failing.
                    db.replace("vcard", null, values);

                    HKBUService.getInstance().userData.occupantsByJid.put(vcard.vcard.getJabberId(), vcard);
                }
                else // update action
                {
                    ContentValues values = new ContentValues();
                    values.put("vcardxml", vcard.vcard.toXML().toString());
                    values.put("nickname", vcard.vcard.getNickName());
                    // Contacts already in the map get their stored XML and nickname rewritten;
                    // either way the map then holds the new contact.
                    db.update("vcard", values, "id = '"+escape(vcard.vcard.getJabberId())+"'", null);
                    HKBUService.getInstance().userData.occupantsByJid.put(vcard.vcard.getJabberId(), vcard);
                }
            }
            catch(Throwable tr)
            {
                android.util.Log.e("ChatDatabaseSaveVCard", "exception occured", tr);
            }
        }
    }

    /**
     * Returns false when the occupant map is missing. It looks the JID up through getVCard, which
     * checks the cache and then the table, inserts when neither has it, and otherwise delegates to
     * updateVCard. True after an insert or after updateVCard reports success.
     */
    public boolean saveVCard(VCardContact vcard)
    {
        boolean result = false;
        if(HKBUService.getInstance()==null || HKBUService.getInstance().userData==null || HKBUService.getInstance().userData.occupantsByJid==null)
        {
            android.util.Log.d(DB_TAG, "No vCard in initialize information");
            return false;
        }


        if(HKBUService.getInstance().userData.occupantsByJid == null)
            HKBUService.getInstance().userData.occupantsByJid = new HashMap<String, VCardContact>();

        SQLiteDatabase db = this.getWritableDatabase();

        VCardContact vc = null;

        try {

            vc = this.getVCard(vcard.vcard.getJabberId());

            if(vc==null){
                ContentValues values = new ContentValues();
                values.put("id", vcard.vcard.getJabberId());
                values.put("nickname", vcard.vcard.getNickName());
                values.put("vcardxml", vcard.vcard.toXML().toString());
                getWritableDatabase().insert("vcard", null, values);

                HKBUService.getInstance().userData.occupantsByJid.put(vcard.vcard.getJabberId(), vcard);
                result = true;
            }
            else
            {
                result = this.updateVCard(vcard);
            }
        }
        catch(Throwable tr)
        {
            android.util.Log.e("ChatDatabaseSaveVCard", "exception occured", tr);
        }

        return result;
    }

    /**
     * Rewrites the stored XML and nickname for the JID and refreshes the map. It returns true
     * unless an exception was thrown, even when no row matched and nothing was updated.
     */
    public boolean updateVCard(VCardContact vcard)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        boolean result = false;
        try
        {
            ContentValues values = new ContentValues();
            values.put("vcardxml", vcard.vcard.toXML().toString());
            values.put("nickname", vcard.vcard.getNickName());
            db.update("vcard", values, "id = '"+escape(vcard.vcard.getJabberId())+"'", null);
            HKBUService.getInstance().userData.occupantsByJid.put(vcard.vcard.getJabberId(), vcard);
            result = true;
        }
        catch(Throwable tr)
        {

        }

        return result;
    }

    /**
     * Always returns a ChatRoom object; its fields stay unset when no muc_info row exists for the
     * id and current owner. Participants are rebuilt from muc_participants, with nicknames read
     * from the vcard table.
     */
    public ChatRoom getRoom(String mucid)
    {
        ChatRoom muc = new ChatRoom();

        SQLiteDatabase db = this.getReadableDatabase();

        try
        {
            String sql = "select rowid,* from muc_info where id = '"+escape(mucid)+"' and owner = '" + escape(HKBUService.getInstance().getOwnJid()) + "';";
            android.util.Log.v("ChatsDatabase","getMUCfor SQL is " + sql);

            Cursor cursor2 = db.rawQuery(sql, null);

            // Duplicate rows are only logged; the first row is the one used.
            if (cursor2.getCount() > 1)
            {
                android.util.Log.e(DB_TAG, "getMUCfor "+ mucid + " found more than one record");
            }

            if (cursor2.moveToFirst())
            {
                muc.roomId = cursor2.getString(cursor2.getColumnIndex("id"));
                muc.roomName = cursor2.getString(cursor2.getColumnIndex("name"));
                muc.groupType = (int)cursor2.getLong(cursor2.getColumnIndex("groupType"));
            }

            ArrayList<VCardContact> participants = new ArrayList<VCardContact>();
            // Needs the cursor still on the first muc_info row. With no row, the read throws into
            // the catch, and the room comes back without participants.
            Cursor cur = db.rawQuery("SELECT * FROM muc_participants WHERE row_id= '" + cursor2.getLong(cursor2.getColumnIndex("rowid")) + "'", null);

            if (cur.moveToFirst())
            {
                do
                {
                    VCardContact occ = new VCardContact();
                    occ.vcard = new VCard();
                    String name = cur.getString(cur.getColumnIndex("participant"));
                    occ.vcard.setJabberId(name);
                    // enrich the name
                    String nickname = getNickname(name);
                    occ.vcard.setNickName(nickname);
                    // isOwner above 0 becomes selected, the reverse of how saveRoom and
                    // updateRoomInfo write it.
                    occ.selected = cur.getLong(cur.getColumnIndex("isOwner")) > 0;
                    participants.add(occ);
                }
                while (cur.moveToNext());
            }

            cursor2.close();
            cur.close();
            muc.participants = participants;

        }
        catch (Throwable tr)
        {
            android.util.Log.e("ChatsDatabase", "I'm in getRoomIDs, throwable", tr);
        }

        return muc;
    }


    /**
     * Wraps the info in a new message with a fresh id and the current time and attaches a hotline
     * extension built from the case id and status. Saving goes through saveMessage, so its
     * duplicate check and failure handling apply.
     */
    public void saveHotlineEvent(HotlineInfo hotlineInfo)
    {
        String mid = HKBUService.generateMessageId();
        java.sql.Date now = new Date(System.currentTimeMillis());

        MessageItem item = new MessageItem(mid, false, hotlineInfo.title, now, "");
        HotlineExtension extension = new HotlineExtension(hotlineInfo.caseId, hotlineInfo.status, "");

        item.groupInfo = extension;
        this.saveMessage(item);
    }

    /**
     * The result comes from the last row in query order; no ORDER BY is given. A last flag of 3
     * leaves 0, 1 is raised to 2, and any other value is returned as is, so 1 gives 2 and 3 gives
     * 0. No rows, or an error, also give 0.
     */
    public int getHotlineFlag(String hotlineid)
    {
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = null;
        try{
            cursor = db.rawQuery( "select *  from messages where hotline_id= '" + escape(hotlineid) + "' and owner='" + escape(HKBUService.getInstance().getOwnJid()) + "'", null);
            int rowCount = cursor.getCount();

            int mostImportantFlag = 0;
            if(rowCount > 0)
            {
                cursor.moveToLast();
                int flag = cursor.getInt(cursor.getColumnIndex("hotline_flag"));
                if(flag != 3) mostImportantFlag = flag;
                if(flag == 1) mostImportantFlag = 2;
            }
            else
            {
                mostImportantFlag = 0;
            }

            cursor.close();
            return mostImportantFlag;
        }
        catch(Throwable tr)
        {
            android.util.Log.e("ChatDatabaseGetFlagToUseForHotlineId", "Thorwable occured", tr);
        }
        return 0;
    }


    /**
     * One CaseContext is built for each distinct case value of the hotline and filled from that
     * case's last row. A case is kept only when that row has a non-empty student.
     */
    public ArrayList<CaseContext> getHotlineCases(String hotlineid)
    {
        SQLiteDatabase db = this.getReadableDatabase();

        ArrayList<CaseContext> holder = new ArrayList<CaseContext>();

        try
        {
            String sql = "select distinct hotline_agent_caseId from messages where hotline_id = '" + escape(hotlineid) + "' and owner = '" + escape(HKBUService.getInstance().getOwnJid()) + "';";
            Cursor cursor = db.rawQuery(sql, null);
            android.util.Log.e("ChatDatabaseGetCasesInHotlineId", "sql is " + sql);

            if (cursor.moveToFirst())
            {
                do
                {
                    CaseContext hacc = new CaseContext();

                    // fill caseId
                    hacc.caseId = cursor.getString(0);
                    // This inner query matches on the case value alone, without hotline or owner
                    // conditions, so rows from other hotlines or users sharing that case value can
                    // supply the last row.
                    String sqlInner = "select *  from messages where " +
                            "hotline_agent_caseId = '" + escape(hacc.caseId) + "';";
                    android.util.Log.e("ChatDatabaseGetCasesInHotlineId", "sqlInner is " + sqlInner);

                    Cursor c = db.rawQuery(sqlInner, null);
                    if(c.moveToLast())
                    {
                        hacc.status = c.getInt(c.getColumnIndex("hotline_flag"));
                        // Note the mapping: agentId is read from hotline_agent, which
                        // toContentValues fills from the extension's caseId.
                        hacc.caseId = c.getString(c.getColumnIndex("hotline_agent_caseId"));
                        hacc.hotlineId = c.getString(c.getColumnIndex("hotline_id"));
                        hacc.studentId = c.getString(c.getColumnIndex("hotline_student"));
                        hacc.agentId = c.getString(c.getColumnIndex("hotline_agent"));
                        hacc.chatMessage = cursorToMessage(c);
                        android.util.Log.e("ChatDatabaseGetCasesInHotlineId", "hacc is " + hacc);
                    }

                    c.close();

                    if(ValueChecks.isNotEmpty(hacc.studentId))
                        holder.add(hacc);
                }
                while (cursor.moveToNext());
            }

            cursor.close();
        }
        catch(Throwable e)
        {
            android.util.Log.e("ChatDatabaseGetCasesInHotlineId", "throwable occured " + e);
        }

        return holder;
    }

    /**
     * Reads the flag of the last row for this hotline and student. No rows, a flag of 3, or an
     * error give -1; any other flag is returned unchanged, with no remapping of 1 as in
     * getHotlineFlag.
     */
    public int getHotlineFlagForStudent(String hotlineid, String student)
    {
        int flagToUse = -1;
        SQLiteDatabase db = this.getReadableDatabase();

        try
        {
            String query = "select *  from messages where hotline_id = '" + escape(hotlineid) + "' and hotline_student = '"+ escape(student)+"' and owner = '" + escape(HKBUService.getInstance().getOwnJid()) + "' ;";
            Cursor cur = db.rawQuery(query, null);

            if(cur.getCount() > 0)
            {
                cur.moveToLast();
                int flag = cur.getInt(cur.getColumnIndex("hotline_flag"));
                if(flag == 3)
                    flagToUse = -1;
                else
                    flagToUse = flag;
            }
            else{
                flagToUse = -1;
            }

            cur.close();
            return flagToUse;
        }
        catch(Throwable tr)
        {
            android.util.Log.e("ChatDatabaseGetFlagToUseForHotlineId", "Thorwable occured", tr);
            return flagToUse;
        }
    }

    /**
     * Returns the case value from the last matching row, or null when there are no rows or an
     * error occurs.
     */
    public String getHotlineCaseId(String hotlineid, String student)
    {
        String caseid = null;
        SQLiteDatabase db = this.getReadableDatabase();

        try
        {
            String query = "select *  from messages where hotline_id = '" + escape(hotlineid) + "' and hotline_student = '"+ escape(student)+"' and owner = '" + escape(HKBUService.getInstance().getOwnJid()) + "' ;";
            Cursor cur = db.rawQuery(query, null);

            if(cur.getCount() > 0)
            {
                cur.moveToLast();
                caseid = cur.getString(cur.getColumnIndex("hotline_agent_caseId"));
            }
            else{
                caseid = null;
            }

            cur.close();
            return caseid;
        }
        catch(Throwable tr)
        {
            android.util.Log.e("ChatDatabaseGetFlagToUseForHotlineId", "Thorwable occured", tr);
            return caseid;
        }
    }

    /**
     * Returns the fromWhom of the hotline's last row, or null when there are no rows, the last
     * flag is 0 or 3, or the query fails.
     */
    public String getHotlineSender(String hotlineid)
    {
        String sender = null;
        SQLiteDatabase db = this.getReadableDatabase();

        try
        {
            String query = "select *  from messages where hotline_id= '" + escape(hotlineid) + "' and owner='" + escape(HKBUService.getInstance().getOwnJid()) + "'";
            Cursor cur = db.rawQuery(query, null);

            int rowCount = cur.getCount();
            if(rowCount > 0)
            {
                cur.moveToLast();
                int flag = cur.getInt(cur.getColumnIndex("hotline_flag"));

                if(flag == 3 || flag == 0)
                    sender = null;
                else
                    sender = cur.getString(cur.getColumnIndex("fromWhom"));
            }
            else{
                sender = null;
            }

            cur.close();
            return sender;
        }
        catch(Throwable tr)
        {
            android.util.Log.e("ChatDatabaseGetFlagToUseForHotlineId", "Thorwable occured", tr);
            return sender;
        }
    }

    /**
     * Last row in query order, with no ORDER BY; any error is swallowed and gives null.
     */
    public MessageItem getLastHotlineMessage(String hotlineid)
    {
        MessageItem message = null;
        SQLiteDatabase db = this.getReadableDatabase();

        try{

            String query = "select * from messages where hotline_id = '" + escape(hotlineid) +
                    "' and owner = '" + escape(HKBUService.getInstance().getOwnJid()) + "';";
            Cursor cur = db.rawQuery(query, null);

            if (cur.moveToLast())
            {
                message = cursorToMessage(cur);
            }

            cur.close();
        }
        catch(Throwable e){}

        return message;
    }

    /**
     * Same steps as getLastHotlineMessage, narrowed to one student; errors are swallowed and give
     * null.
     */
    public MessageItem getLastHotlineMessageForStudent(String hotlineid, String student)
    {
        MessageItem message = null;
        SQLiteDatabase db = this.getReadableDatabase();

        try
        {
            String query = "select * from messages where hotline_id = '" + escape(hotlineid) + "' and hotline_student = '"+escape(student)+"' and owner = '" + escape(HKBUService.getInstance().getOwnJid()) + "';";
            Cursor cur = db.rawQuery(query, null);
            if (cur.moveToLast())
            {
                message = cursorToMessage(cur);
            }

            cur.close();
        }catch(Throwable e){}
        return message;
    }


    /**
     * Parameterized lookup in the vcard table that bypasses the occupant cache; null when the JID
     * has no row.
     */
    public String getNickname(String jidname)
    {
        Cursor cursor = getReadableDatabase().query(true, "vcard", new String[] { "nickname" }, "id=?", new String[] { jidname }, null, null, null, null);

        if (cursor.moveToFirst())
        {
            String name = cursor.getString(cursor.getColumnIndex("nickname"));
            cursor.close();
            return name;
        }

        cursor.close();

        return null;
    }

    /**
     * Renames matching rooms in memory first, then the muc_info row. The owner here comes from
     * getBareJid, while most other queries use getOwnJid.
     */
    public void updateRoomName(String roomId, String name)
    {
        // Check List of Rooms in memory
        if(HKBUService.getInstance() != null && HKBUService.getInstance().userData != null && HKBUService.getInstance().userData.rooms != null)
        {
            for(ChatRoom room : HKBUService.getInstance().userData.rooms)
            {
                // The display name lives in ChatRoom.roomName, mirroring the muc_info name column.
                if(room.roomId.equals(roomId)) room.roomName = name;
            }
        }

        ContentValues values = new ContentValues();
        values.put("name", name);

        this.getReadableDatabase().update("muc_info", values, "id= ? AND owner= ?", new String[]{ roomId, HKBUService.getBareJid() });
    }

    /**
     * mucWeNeed chooses rows with or without mucActualSender, so true means group messages and
     * false means one-to-one ones. Errors are swallowed and give null.
     */
    public MessageItem getLastMessageOf(boolean mucWeNeed, boolean fromMe)
    {
        SQLiteDatabase db = this.getReadableDatabase();
        String condition =  mucWeNeed ? "NOT NULL" : "IS NULL";

        MessageItem mi=null;
        try
        {

            // fromMe true selects rows with isIncoming 0 (sent by the user). System messages are excluded.
            String query = "select * from messages where mucActualSender "+condition+" and " +
                    "systemMessage"+" IS NULL and " + "owner" + " = '" + escape(HKBUService.getInstance().getOwnJid()) + "' and " +
                    "isIncoming" + " = "+(fromMe?0:1)+
                    " ORDER BY " + "dateRec" + " DESC LIMIT 1;";

            Cursor cur = db.rawQuery(query, null);
            // LIMIT 1 leaves at most one row, so moving to the last row reads the same row as
            // moving to the first.
            if(cur.moveToLast())
            {
                mi = cursorToMessage(cur);
            }
            cur.close();
        }catch(Throwable tr){

        }

        return mi;
    }

    /**
     * True when a row exists for this id and the owner from getBareJid; the cursor is closed on
     * both paths.
     */
    public boolean hasMessage(String id){
        Cursor cursor = getReadableDatabase().query("messages", null, "id=? AND owner=?", new String[] { id, HKBUService.getBareJid() }, null, null, null, null);
        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
                cursor.close();
                return true;
            }
            else
            {
                cursor.close();
                return false;
            }
        }
        return false;
    }

}
