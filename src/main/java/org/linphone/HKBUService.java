/*
 * Runs sign-in and keeps the signed-in state for the process, and screens reach it through a
 * static instance that exists between onCreate and onDestroy. A sign-in starts from onCreate or a
 * push (stored credentials, no listener) or from a screen (with a listener): startAndLogin sends
 * the backend Initialize request, applyInitialize copies the reply into userData, the credentials
 * are stored, and a worker thread starts the XMPP session. onConnectAndLoginFinished then joins
 * the rooms, registers for push and reports success. finishLogin tells the one LoginListener once,
 * on the main thread. Static helpers such as getBareJid and toFullAddress read userData.settings,
 * so they give useful results only after Initialize has been applied. The service also posts
 * message notifications, opens call screens and keeps references to them.
 */
package org.linphone;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.welsanor.hkbu.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.id.StanzaIdUtil;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.ping.PingManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.setup.SetupActivity;

import unnamed.AccountConfig;
import unnamed.AccountSettings;
import unnamed.ApiCallbacks;
import unnamed.ApiError;
import unnamed.ApiSession;
import unnamed.BlockedContact;
import unnamed.CallLogManager;
import unnamed.ChatDatabase;
import unnamed.ChatListItem;
import unnamed.ChatRoom;
import unnamed.ChatState;
import unnamed.VCardContact;
import unnamed.FeaturePermissions;
import unnamed.FileLog;
import unnamed.GcmRegistrar;
import unnamed.GroupInfo;
import unnamed.JidUtils;
import unnamed.LinphoneManager;
import unnamed.MessageItem;
import unnamed.PreferenceUtils;
import unnamed.PresenceManager;
import unnamed.RandomStringGenerator;
import unnamed.SignOutSettings;
import unnamed.TextFormatter;
import unnamed.UChatApiRequest;
import unnamed.UserStore;

/**
 * The started service that holds the signed-in session for the whole process: the backend
 * session, the user's data from the backend, and the XMPP session (through PresenceManager).
 * Screens reach the running instance through getInstance().
 */
public class HKBUService extends Service {

    private static final String TAG = "HKBUService";
    private static final String RESOURCE = "android";
    private static final String PREF_SERVER_HOST = "com.welsanor.hkbu.pref.server.host";
    /**
     * One fixed id, so each new message notification replaces the one before and
     * clearMessageNotification can cancel it.
     */
    private static final int MESSAGE_NOTIFICATION_ID = 2;
    /**
     * Intent extra key for the push bundle: onStartCommand reads it and passes the same bundle on
     * to LinphoneActivity.
     */
    public static final String PUSH_BUNDLE = "com.welsanor.megabox.broadcast.key.bundle";

    /**
     * Set in onCreate and cleared in onDestroy; the static getters return null while it is null.
     */
    private static HKBUService instance;

    /** The backend session. */
    public ApiSession session;
    /** The user's data from the backend. */
    public ChatState userData;
    /** The user's SIP PIN; not empty when the user has a SIP line. */
    public String sipPin;
    /** Whether the voice-mail notification is shown. */
    public boolean voiceMailNotificationShown;

    /** The chat list's rows from its last load. */
    public ArrayList<ChatListItem> chatListRows;

    /**
     * Null until an Initialize reply carries a "permission" object; a reply without one leaves the
     * earlier value.
     */
    private FeaturePermissions permissions;
    /**
     * The raw "extra" value from Initialize, kept as given; it can be any JSON type or null.
     */
    private Object extra;
    /**
     * Handed out by reference through getPendingGroupJids, so callers change this list directly.
     */
    private final List<String> pendingLeaveJids = new ArrayList<>();
    /**
     * Also handed out by reference; it is a plain HashMap with no locking.
     */
    private final Map<String, Object> unattachedRooms = new HashMap<>();
    /**
     * Built in applyInitialize from the reply's "profile"; getOwnContact and getDepartment read
     * it.
     */
    private VCardContact ownContact;
    /**
     * Set as soon as a sign-in starts, before the backend replies, so it holds the last attempted
     * SSO id even if that sign-in fails.
     */
    private String ssoid;
    /**
     * Holds only the listener of the latest startAndLogin; finishLogin clears it, so each listener
     * hears one result.
     */
    private LoginListener loginListener;
    private Activity incomingActivity;
    /**
     * The text shown in the message notification; it is passed back to TextFormatter with the next
     * message and reset to null by clearMessageNotification.
     */
    private String notificationText;
    /**
     * Used to move listener callbacks and push registration onto the main thread, because
     * finishLogin can run on the XmppLogin thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** The user's DID phone number; empty when the user has none. */
    public String didNumber;
    /** Transfer progress in percent of the attachments being uploaded or downloaded, by message id. */
    private final Map<String, Integer> transferProgress = new ConcurrentHashMap<>();
    /** The SIP number held for the current call; null when none is held. */
    public String sipNumber;
    /** The held SIP account was lent by the backend for a call and goes back after it. */
    public boolean accountLent;
    /**
     * Set by the call screens and cleared together with the conference screen in
     * clearOutgoingActivity.
     */
    private Activity outgoingActivity;
    private Activity outgoingConferenceActivity;

    /** Told once whether a sign-in (backend, then XMPP) succeeded. */
    public interface LoginListener {
        /**
         * Called on the main thread; message is null on success and holds the refusal or error
         * text otherwise.
         */
        void onLoginResult(boolean success, String message);
    }

    /**
     * Null before onCreate and after onDestroy.
     */
    public static HKBUService getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before anything else, because startAndLogin and the static helpers read the
        // instance.
        instance = this;
        // A fresh, empty ChatState; Initialize fills it in.
        userData = new ChatState();
        AccountConfig stored = AccountConfig.getInstance(this);
        // Automatic sign-in with stored credentials and no listener; if the backend refuses it,
        // startAndLogin signs out.
        if (shouldBeOnline() && stored.getSsoid() != null && stored.getSsoPassword() != null) {
            startAndLogin(stored.getSsoid(), stored.getSsoPassword(), null);
        }
    }

    /** A push handed on by GcmIntentService: a call opens the incoming-call screen; any push signs in. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is null when Android restarts this sticky service, and nothing is done then.
        Bundle push = intent == null ? null : intent.getBundleExtra(PUSH_BUNDLE);
        if (push != null) {
            // A push carrying "action" is a call, so the main screen opens with the whole push
            // bundle; NEW_TASK is needed because the activity is started from a service context.
            if (push.containsKey("action")) {
                startActivity(new Intent(this, LinphoneActivity.class).putExtra(PUSH_BUNDLE, push)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
            AccountConfig stored = AccountConfig.getInstance(this);
            // Any push also signs in again with stored credentials when XMPP is not authenticated
            // and the user has not signed out.
            if (!isLoggedIn() && shouldBeOnline() && stored.getSsoid() != null && stored.getSsoPassword() != null) {
                startAndLogin(stored.getSsoid(), stored.getSsoPassword(), null);
            }
        }
        // START_STICKY asks Android to recreate the service after it is killed, which runs
        // onCreate and its automatic sign-in again.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Presence is stopped while the instance is still set; the instance is cleared last.
        PresenceManager.getInstance(this).stopPresence();
        LinphoneManager.destroy();
        instance = null;
        super.onDestroy();
    }

    /**
     * Signs in to the backend (Initialize), keeps the user's data and credentials, then logs in
     * to XMPP. The listener, which may be null, is told the outcome.
     */
    public void startAndLogin(final String ssoid, final String ssoPassword, LoginListener listener) {
        this.ssoid = ssoid;
        // Replaces any earlier listener, so a sign-in still waiting for its reply reports to this
        // listener instead.
        this.loginListener = listener;
        // Every sign-in gets a new backend session that carries the app's version name; the
        // request below is queued on it.
        setSession(new ApiSession(ssoid, ssoPassword, getVersionName()));
        Map<String, String> params = new HashMap<>();
        // The "jid" parameter carries the SSO id, not an XMPP JID.
        params.put("jid", ssoid);
        session.addRequest(new UChatApiRequest(session, UChatApiRequest.ApiAction.Initialize, params,
                new ApiCallbacks.ApiSuccessListener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // A refusal comes back as success false; its text is "error", or the
                        // generic login_failed string when that is absent.
                        if (!response.optBoolean("success")) {
                            String refusal = response.optString("error", getString(R.string.login_failed));
                            // Only the sign-ins with stored credentials from onCreate and
                            // onStartCommand have no listener; a sign-in started from a screen
                            // just reports the refusal.
                            if (loginListener == null) {
                                // The stored sign-in is refused (a changed password): the sign-in screen shows why.
                                SetupActivity.refusal = refusal;
                                signOut(true);
                            }
                            // Does nothing when there is no listener.
                            finishLogin(false, refusal);
                            return;
                        }
                        try {
                            // A missing xmpp_username, xmpp_password, xmpp_domain or room entry
                            // throws here, and the sign-in fails before any credentials are
                            // stored.
                            applyInitialize(response);
                        } catch (JSONException e) {
                            finishLogin(false, e.getMessage());
                            return;
                        }
                        // Must come after applyInitialize, because it reads the XMPP credentials
                        // from userData.settings.
                        storeCredentials(ssoid, ssoPassword);
                        // The XMPP connect runs on its own thread. If the connection is not
                        // authenticated when startPresence returns, the sign-in is reported as
                        // failed. A listener already told of success by onConnectAndLoginFinished
                        // is not told again, because finishLogin cleared it.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                PresenceManager.getInstance(HKBUService.this).startPresence();
                                if (!isLoggedIn()) {
                                    finishLogin(false, getString(R.string.login_failed));
                                }
                            }
                        }, "XmppLogin").start();
                    }
                }, new ApiCallbacks.ApiErrorListener() {
                    @Override
                    public void onError(ApiError error) {
                        // A network or server error fails the sign-in without signing out, so
                        // stored credentials stay.
                        finishLogin(false, error.getMessage());
                    }
                }));
    }

    /**
     * The one place the session is replaced; signOut passes null here.
     */
    private void setSession(ApiSession newSession) {
        session = newSession;
    }

    private void finishLogin(final boolean success, final String message) {
        // The listener is read and cleared before the post, so a second report from another path
        // finds null and is dropped.
        final LoginListener listener = loginListener;
        loginListener = null;
        if (listener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onLoginResult(success, message);
                }
            });
        }
    }

    /**
     * Copies the Initialize reply into userData. settings must be set first, because getBareJid,
     * roomFromJson and the list setters below read it.
     */
    private void applyInitialize(JSONObject response) throws JSONException {
        AccountSettings settings = new AccountSettings();
        settings.username = response.getString("xmpp_username");
        settings.password = response.getString("xmpp_password");
        settings.domain = response.getString("xmpp_domain");
        // Example: a reply with xmpp_domain "d" and no xmpp_host gives server "d"; upload_limit_mb
        // defaults to 20 and goes into settings.expires.
        settings.server = response.optString("xmpp_host", settings.domain);
        settings.expires = response.optInt("upload_limit_mb", 20);
        userData.settings = settings;
        // Null when the reply has no phonebook_version.
        session.setPhonebookVersion(response.optString("phonebook_version", null));
        SetupActivity.serverVersion = response.optString("server_version", null);
        // versionChecked is true exactly when the reply carried server_version.
        SetupActivity.versionChecked = SetupActivity.serverVersion != null;

        ownContact = new VCardContact();
        ownContact.vcard = new VCard();
        // getBareJid works here only because settings was assigned above.
        ownContact.vcard.setJabberId(getBareJid());
        JSONObject profile = response.optJSONObject("profile");
        if (profile != null) {
            ownContact.loadFromJson(profile, getBareJid());
        }
        // The vCards that Initialize brings start with the user's own, which a new group lists.
        userData.occupantsByJid = new HashMap<>();
        // The own vCard is written to the chat database, as the rooms are below.
        ChatDatabase.getInstance(this).saveVCard(ownContact);

        // The room list is rebuilt from the reply each sign-in, and each room is also saved or
        // updated in the database; a missing "rooms" array leaves the list empty.
        userData.rooms = new ArrayList<>();
        JSONArray rooms = response.optJSONArray("rooms");
        for (int i = 0; rooms != null && i < rooms.length(); i++) {
            ChatRoom room = roomFromJson(rooms.getJSONObject(i));
            userData.rooms.add(room);
            ChatDatabase.getInstance(this).saveOrUpdateRoom(room);
        }
        // Missing arrays give empty lists, because both setters guard against null.
        setBlocklist(response.optJSONArray("blocklist"));
        setBroadcastLists(response.optJSONArray("broadcastlist"));
        JSONObject permission = response.optJSONObject("permission");
        if (permission != null) {
            setPermissions(permission);
        }
        setExtra(response.opt("extra"));
        applyHotlines(response);
    }

    /**
     * Stores the SSO id and password, which later automatic sign-ins read, together with the XMPP
     * credentials from Initialize.
     */
    private void storeCredentials(String ssoid, String ssoPassword) {
        PreferenceUtils.loadPreferences(this, UserStore.getInstance());
        UserStore.getInstance().setUser(ssoid);
        PreferenceUtils.savePreferences(this, UserStore.getInstance());
        AccountConfig config = AccountConfig.getInstance(this, true);
        config.setSsoid(ssoid);
        config.setSsoPassword(ssoPassword);
        config.setUsername(userData.settings.username);
        config.setPassword(userData.settings.password);
        PreferenceUtils.savePreferences(this, config);
        // The XMPP credentials are also written to the default shared preferences under their own
        // keys.
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putString("com.welsanor.hkbu.pref.xmpp.username", userData.settings.username)
                .putString("com.welsanor.hkbu.pref.xmpp.password", userData.settings.password).apply();
        // Clearing the signed-out flag makes shouldBeOnline true again, so the next service start
        // signs in automatically.
        SignOutSettings.getInstance().setSignedOut(false);
        PreferenceUtils.savePreferences(this, SignOutSettings.getInstance());
    }

    /** After the XMPP login: joins the user's rooms and tells the waiting sign-in. */
    public void onConnectAndLoginFinished() {
        XMPPConnection connection = getXmppConnection();
        // Rooms are joined one after another on the calling thread, and each join can wait up to
        // 30 s, so success is reported only after all joins have ended.
        if (connection != null && userData.rooms != null) {
            for (ChatRoom room : userData.rooms) {
                joinRoom(room);
            }
        }
        // Push registration is posted to the main thread and uses the current backend session.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                new GcmRegistrar(HKBUService.this, session).init();
            }
        });
        SetupActivity.setupDone = true;
        finishLogin(true, null);
    }

    /**
     * Joins one room; room.chat is set only after the join succeeds, so a null chat means the room
     * is not joined.
     */
    private void joinRoom(ChatRoom room) {
        try {
            MultiUserChat chat = MultiUserChatManager.getInstanceFor(getXmppConnection()).getMultiUserChat(room.roomId);
            DiscussionHistory history = new DiscussionHistory();
            // Zero characters of discussion history, so the server sends no past messages on join.
            history.setMaxChars(0);
            // The nickname is the full JID, there is no password, and the timeout is 30000 ms.
            chat.join(getFullJidWithResource(), null, history, 30000L);
            room.chat = chat;
        } catch (Exception e) {
            // A failed join is logged and swallowed; room.chat stays null, so joinAnnouncedRoom
            // may try again later.
            FileLog.error(TAG, "Could not join " + room.roomId + ": " + e);
        }
    }

    /** Logged in to XMPP. */
    public boolean isLoggedIn() {
        XMPPConnection connection = getXmppConnection();
        // False when the service is not running or there is no connection.
        return connection != null && connection.isAuthenticated();
    }

    /** A user is stored and has not signed out, so the app should be online. */
    public boolean shouldBeOnline() {
        // Reloads the signed-out flag from preferences on every call, so the latest saved value
        // counts.
        PreferenceUtils.loadPreferences(this, SignOutSettings.getInstance());
        return AccountConfig.getInstance(this) != null && !SignOutSettings.getInstance().getSignedOut();
    }

    /** Signs out: ends the XMPP session and forgets the backend session; forced by the server, the main screen goes to sign-in. */
    public void signOut(boolean forced) {
        PresenceManager.getInstance(this).stopPresence();
        // The saved flag stops automatic sign-in on start and on pushes until storeCredentials
        // clears it.
        SignOutSettings.getInstance().setSignedOut(true);
        PreferenceUtils.savePreferences(this, SignOutSettings.getInstance());
        // After this, session is null for every caller, and userData is a new, empty ChatState.
        setSession(null);
        userData = new ChatState();
        final LinphoneActivity main = LinphoneActivity.getInstance();
        // A sign-out the user asked for leaves screen changes to the caller; only a forced one
        // moves the main screen.
        if (forced && main != null) {
            // Posted to the UI thread because signOut can run in a backend reply callback.
            main.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    main.signOut();
                }
            });
        }
    }

    /**
     * The saved server host, or the default_server_host string when none is saved; it reads the
     * running instance.
     */
    public static String getDefaultServerHost() {
        Context context = instance;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString(PREF_SERVER_HOST, context.getString(R.string.default_server_host));
    }

    /**
     * Example: username "u1" and domain "d" give "u1@d"; null until Initialize settings exist.
     */
    public static String getBareJid() {
        if (instance == null || instance.userData == null || instance.userData.settings == null) {
            return null;
        }
        AccountSettings settings = instance.userData.settings;
        return settings.username + "@" + settings.domain;
    }

    /** The XMPP login resource. */
    public static String getXmppResource() {
        return RESOURCE;
    }

    /** The full JID; also the nickname in rooms. */
    public static String getFullJidWithResource() {
        // Example: "u1@d/android", with the fixed resource "android".
        return getBareJid() + "/" + getXmppResource();
    }

    public static VCardContact getOwnContact() {
        return instance == null ? null : instance.ownContact;
    }

    public String getOwnJid() {
        return getBareJid();
    }

    /** The signed-in user's SSO id, for the backend's jid parameters. */
    public String getSsoId() {
        return ssoid;
    }

    public static XMPPConnection getXmppConnection() {
        return instance == null ? null : PresenceManager.getInstance(instance).getConnection();
    }

    public static String generateMessageId() {
        // Smack's stanza id generator, so message ids are unique like stanza ids.
        return StanzaIdUtil.newStanzaId();
    }

    public static String getStringResource(int resId) {
        // Needs the running instance.
        return instance.getString(resId);
    }

    /**
     * Returns an empty string if the package lookup fails; startAndLogin sends the result with the
     * backend session.
     */
    private String getVersionName() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** Builds a room from one entry of the backend's room lists. */
    public ChatRoom roomFromJson(JSONObject json) throws JSONException {
        ChatRoom room = new ChatRoom();
        room.roomId = json.getString("muc_room") + "@conference." + userData.settings.domain;
        room.roomName = json.optString("muc_room_name", json.getString("muc_room"));
        room.groupType = json.optInt("group_type", ChatDatabase.GroupType.Private.getValue());
        room.participants = new ArrayList<>();
        JSONArray members = json.optJSONArray("members");
        JSONArray owners = json.optJSONArray("owner");
        for (int i = 0; members != null && i < members.length(); i++) {
            VCardContact member = new VCardContact();
            member.vcard = new VCard();
            // Members come as SSO ids and become JIDs through toFullAddress.
            member.vcard.setJabberId(toFullAddress(members.getString(i)));
            // selected marks an owner (muc_participants.isOwner)
            for (int o = 0; owners != null && o < owners.length(); o++) {
                // Raw SSO ids are compared, and |= keeps the flag once any owner matches. Example:
                // members ["a","b"] with owners ["b"] select only b.
                member.selected |= members.getString(i).equals(owners.getString(o));
            }
            room.participants.add(member);
        }
        return room;
    }

    /** The user's room with this JID, or null. */
    public ChatRoom findRoom(String roomJid) {
        return userData.findRoom(roomJid);
    }

    /** Adds a room that the user was brought into. */
    public void addRoom(ChatRoom room) {
        // Creates the list when Initialize has not run yet.
        if (userData.rooms == null) {
            userData.rooms = new ArrayList<>();
        }
        // A room whose JID is already listed is ignored, so the first copy stays.
        if (findRoom(room.roomId) == null) {
            userData.rooms.add(room);
        }
    }

    /** Joins a room after the notice that announced it. */
    public void joinAnnouncedRoom(String roomJid, String msgId) {
        ChatRoom room = findRoom(roomJid);
        // Only a known room that is not joined yet, and only while logged in; an announced room
        // must have been added with addRoom first.
        if (room != null && room.chat == null && isLoggedIn()) {
            joinRoom(room);
        }
    }

    /** Removes the room with that room's JID, which may be another copy of it (the database's, say). */
    public void removeRoom(ChatRoom room) {
        if (userData.rooms != null && room != null) {
            // The list's own object is found by JID, so a different copy of the same room still
            // removes the right entry.
            userData.rooms.remove(findRoom(room.roomId));
        }
    }

    public ArrayList<ChatRoom> getPublicRooms() {
        return roomsOfType(true);
    }

    public ArrayList<ChatRoom> getJoinedRooms() {
        return roomsOfType(false);
    }

    /**
     * A new list on each call that shares the room objects. Public compares equal to the Public
     * type; otherwise every other type counts, so getJoinedRooms includes all non-public rooms.
     */
    private ArrayList<ChatRoom> roomsOfType(boolean isPublic) {
        ArrayList<ChatRoom> result = new ArrayList<>();
        if (userData.rooms != null) {
            for (ChatRoom room : userData.rooms) {
                if ((room.groupType == ChatDatabase.GroupType.Public.getValue()) == isPublic) {
                    result.add(room);
                }
            }
        }
        return result;
    }

    /** Room JIDs whose leave is still owed; they are left on the next connect. */
    public List<String> getPendingGroupJids() {
        return pendingLeaveJids;
    }

    /** Room objects by JID that are not held by a ChatRoom. */
    public Map<String, Object> getUnattachedRooms() {
        return unattachedRooms;
    }

    /** Replaces the block rules with the backend's list. */
    public void setBlocklist(JSONArray blocklist) {
        // Each entry's "from" and "to" are SSO ids made into JIDs. A "from" of "*" becomes "*@"
        // plus the XMPP host (settings.server, not the domain). Example: server "h" gives "*@h".
        ArrayList<BlockedContact> rules = new ArrayList<>();
        for (int i = 0; blocklist != null && i < blocklist.length(); i++) {
            JSONObject entry = blocklist.optJSONObject(i);
            BlockedContact rule = new BlockedContact();
            String from = entry.optString("from");
            rule.name = "*".equals(from) ? "*@" + userData.settings.server : toFullAddress(from);
            rule.jid = toFullAddress(entry.optString("to"));
            String type = entry.optString("type");
            // "im" and "call" match in any letter case; any other or a missing type blocks all.
            rule.type = "im".equalsIgnoreCase(type) ? BlockedContact.BlockType.IM
                    : "call".equalsIgnoreCase(type) ? BlockedContact.BlockType.Call : BlockedContact.BlockType.All;
            rules.add(rule);
        }
        // The whole rule list is replaced, not merged.
        userData.privacyRules = rules;
    }

    /** Replaces the broadcast lists. */
    public void setBroadcastLists(JSONArray broadcastList) {
        // Each broadcast list is held as a ChatRoom whose participants are room JIDs, not people.
        ArrayList<ChatRoom> lists = new ArrayList<>();
        for (int i = 0; broadcastList != null && i < broadcastList.length(); i++) {
            JSONObject entry = broadcastList.optJSONObject(i);
            ChatRoom list = new ChatRoom();
            list.roomId = entry.optString("id");
            list.roomName = entry.optString("name");
            list.participants = new ArrayList<>();
            JSONArray rooms = entry.optJSONArray("rooms");
            for (int r = 0; rooms != null && r < rooms.length(); r++) {
                VCardContact room = new VCardContact();
                room.vcard = new VCard();
                room.vcard.setJabberId(rooms.optString(r) + "@conference." + userData.settings.domain);
                list.participants.add(room);
            }
            lists.add(list);
        }
        userData.broadcastLists = lists;
    }

    public void setPermissions(JSONObject permission) {
        // Replaces the whole permission set.
        permissions = new FeaturePermissions(permission);
    }

    public FeaturePermissions getPermissions() {
        return permissions;
    }

    /** Applies the user's extra settings: the SIP PIN among them. */
    public void setExtra(Object extra) {
        this.extra = extra;
        // sipPin and didNumber change only when extra is a JSON object, and become "" when their
        // key is missing; otherwise the earlier values stay.
        if (extra instanceof JSONObject) {
            sipPin = ((JSONObject) extra).optString("sip_pin", "");
            didNumber = ((JSONObject) extra).optString("did_number", "");
        }
    }

    /**
     * Reads what saveLastMessage wrote for the current user. Example: own JID "u1@d" and isGroup
     * true use "u1@d-group-id" and "u1@d-group-time". Returns null when no id is saved; the time
     * defaults to 0.
     */
    public Map<String, Object> loadLastMessage(boolean isGroup) {
        SharedPreferences prefs = getSharedPreferences("last_message", MODE_PRIVATE);
        String key = getOwnJid() + (isGroup ? "-group" : "-chat");
        if (!prefs.contains(key + "-id")) {
            return null;
        }
        Map<String, Object> last = new HashMap<>();
        last.put("owner", getOwnJid());
        last.put("msgId", prefs.getString(key + "-id", null));
        last.put("timeStamp", prefs.getLong(key + "-time", 0L));
        return last;
    }

    public void saveLastMessage(Map<String, Object> last, boolean isGroup) {
        // The key comes from the map's "owner", not the current JID, so the map must carry owner,
        // a String msgId and a Long timeStamp.
        String key = last.get("owner") + (isGroup ? "-group" : "-chat");
        getSharedPreferences("last_message", MODE_PRIVATE).edit()
                .putString(key + "-id", (String) last.get("msgId"))
                .putLong(key + "-time", (Long) last.get("timeStamp"))
                .apply();
    }

    /** Posts the new-message notification, which opens the main screen. */
    public void showMessageNotification(MessageItem item) {
        // Gets the text already shown, so TextFormatter can build on it until
        // clearMessageNotification resets it.
        notificationText = TextFormatter.getNotificationText(item, notificationText);
        Intent open = new Intent(this, LinphoneActivity.class);
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The same request code with FLAG_UPDATE_CURRENT reuses one PendingIntent, and auto-cancel
        // removes the notification when it is tapped.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(notificationText)
                .setTicker(notificationText)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
        // Sound only for items marked withTone; otherwise the notification is silent.
        if (item.withTone) {
            builder.setDefaults(NotificationCompat.DEFAULT_SOUND);
        }
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(MESSAGE_NOTIFICATION_ID, builder.build());
    }

    public static void clearMessageNotification() {
        if (instance != null) {
            // Resetting the text makes the next message start a fresh notification text.
            instance.notificationText = null;
            ((NotificationManager) instance.getSystemService(NOTIFICATION_SERVICE)).cancel(MESSAGE_NOTIFICATION_ID);
        }
    }

    /** Loads a contact's vCard (and so their avatar) from the XMPP server. */
    public void loadVCard(final String jid) {
        // Runs on its own thread. Only the avatar is copied, and only into a contact already in
        // the database; a missing contact is not created. Any failure, including no connection, is
        // logged at debug level.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    VCard card = org.jivesoftware.smackx.vcardtemp.VCardManager.getInstanceFor(getXmppConnection()).loadVCard(jid);
                    VCardContact contact = ChatDatabase.getInstance(HKBUService.this).getVCard(jid);
                    if (contact != null && card.getAvatar() != null) {
                        contact.vcard.setAvatar(card.getAvatar());
                        ChatDatabase.getInstance(HKBUService.this).updateVCard(contact);
                    }
                } catch (Exception e) {
                    FileLog.debug(TAG, "No vCard for " + jid + ": " + e);
                }
            }
        }, "VCardFetch").start();
    }

    /** Reloads a contact's avatar after it changed. */
    public void reloadAvatar(String jid, boolean force) {
        loadVCard(jid);
    }

    /** Shows the incoming one-to-one call screen; type 1 audio, 2 video. */
    public void showIncomingCall(String caller, int type) {
        // The screen is named by a class-name string; the extras are "caller" and "ctype".
        Intent intent = new Intent().setClassName(this, "com.welsanor.hkbu.chat.xmpp.XMPPIncomingCallActivity");
        intent.putExtra("caller", caller).putExtra("ctype", type).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /** Shows the incoming conference call screen. */
    public void showIncomingConferenceCall(String caller, String room, int type) {
        // Like showIncomingCall, plus the "room" extra.
        Intent intent = new Intent().setClassName(this, "com.welsanor.hkbu.chat.xmpp.XMPPIncomingConferenceCallActivity");
        intent.putExtra("caller", caller).putExtra("room", room).putExtra("ctype", type).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    public void setIncomingActivity(Activity activity) {
        incomingActivity = activity;
    }

    public void clearIncomingActivity() {
        incomingActivity = null;
    }

    /** The call was answered, rejected or cancelled elsewhere: closes the incoming call screen. */
    public void finishIncomingActivity() {
        // Does nothing when no incoming screen is registered.
        if (incomingActivity != null) {
            incomingActivity.finish();
            incomingActivity = null;
        }
    }

    public static void startPing() {
        XMPPConnection connection = getXmppConnection();
        if (connection != null) {
            // Smack pings the server every 60 seconds on this connection; no connection means no
            // change.
            PingManager.getInstanceFor(connection).setPingInterval(60);
        }
    }

    public static void stopPing() {
        XMPPConnection connection = getXmppConnection();
        if (connection != null) {
            // An interval of -1 turns Smack's periodic ping off.
            PingManager.getInstanceFor(connection).setPingInterval(-1);
        }
    }

    /**
     * Takes the hotlines from the Initialize reply's "hotlines" part: "student" lists the hotlines
     * the user may write to, "agent" those whose cases the user handles. Each hotline has
     * "hotline_id" (its JID), "name", "subject" and "agents" (profiles with "ssoid" and "jid").
     * The student hotlines also serve as userData.contacts, the agent ones as userData.roster,
     * which hasBuddy and hasOccupant read.
     */
    public void applyHotlines(JSONObject initializeReply) throws JSONException {
        // A reply without "hotlines" leaves both lists empty.
        JSONObject hotlines = initializeReply.optJSONObject("hotlines");
        userData.studentHotlines = hotlinesFrom(hotlines == null ? null : hotlines.optJSONArray("student"));
        userData.agentHotlines = hotlinesFrom(hotlines == null ? null : hotlines.optJSONArray("agent"));
        // contacts and roster are the same list objects as the hotline lists, not copies.
        userData.contacts = userData.studentHotlines;
        userData.roster = userData.agentHotlines;
    }

    /**
     * "hotline_id" is required and throws when missing; the name falls back to the id, and the
     * subject to "".
     */
    private ArrayList<GroupInfo> hotlinesFrom(JSONArray list) throws JSONException {
        ArrayList<GroupInfo> hotlines = new ArrayList<>();
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject json = list.getJSONObject(i);
            GroupInfo hotline = new GroupInfo();
            hotline.jid = json.getString("hotline_id");
            hotline.name = json.optString("name", hotline.jid);
            hotline.subject = json.optString("subject", "");
            hotline.occupants = new ArrayList<>();
            JSONArray agents = json.optJSONArray("agents");
            for (int j = 0; agents != null && j < agents.length(); j++) {
                JSONObject profile = agents.getJSONObject(j);
                VCardContact agent = new VCardContact();
                // An agent's JID is "jid" when present, else its SSO id with the domain. Example:
                // {"ssoid":"s9"} gives "s9@d". The fallback is computed in both cases.
                agent.loadFromJson(profile, profile.optString("jid", toFullAddress(profile.optString("ssoid"))));
                hotline.occupants.add(agent);
            }
            // caseTarget is the same list object as occupants.
            hotline.caseTarget = hotline.occupants;
            hotlines.add(hotline);
        }
        return hotlines;
    }

    /** The user's hotline with this JID (student or agent), or null. */
    public GroupInfo getHotline(String hotlineId) {
        return userData.getHotline(hotlineId);
    }

    /** The signed-in user's department from the profile. */
    public String getDepartment() {
        VCardContact own = getOwnContact();
        // Null when there is no own contact yet.
        return own == null ? null : own.getDeptUnitCode();
    }

    public Map<String, Integer> getTransferProgress() {
        // A ConcurrentHashMap, so progress can be written and read from different threads without
        // locking; it takes no null keys or values.
        return transferProgress;
    }

    /** The signed-in user's SSO id; null when the service is not running. */
    public static String getCurrentSsoId() {
        return instance == null ? null : instance.getSsoId();
    }

    /** A short random [0-9a-z] token, e.g. for new room JIDs. */
    public static String randomCode() {
        // Eight characters, from a new generator on each call.
        return new RandomStringGenerator(8).nextString();
    }

    /** A user's JID from their SSO id. */
    public static String toFullAddress(String ssoid) {
        // Uses settings.domain from Initialize. Example: "s9" with domain "d" gives "s9@d".
        return ssoid + "@" + instance.userData.settings.domain;
    }

    /** A SIP account of the user's own (not lent for a call) is set up in the engine. */
    public boolean hasOwnSipAccount() {
        org.linphone.core.LinphoneCore lc = LinphoneManager.getCore();
        // False while the held account is lent, even when the engine has a default proxy config.
        return !accountLent && lc != null && lc.getDefaultProxyConfig() != null;
    }

    /** The screen that answered a call over XMPP and waits for its SIP leg; null when none. */
    public Activity getIncomingActivity() {
        return incomingActivity;
    }

    public void setOutgoingActivity(Activity activity) {
        outgoingActivity = activity;
    }

    public void setOutgoingConferenceActivity(Activity activity) {
        outgoingConferenceActivity = activity;
    }

    /** Forgets both outgoing call screens. */
    public void clearOutgoingActivity() {
        outgoingActivity = null;
        outgoingConferenceActivity = null;
    }

    /** Puts the running SIP calls on hold. */
    public void pauseAllCalls() {
        org.linphone.core.LinphoneCore lc = LinphoneManager.getCore();
        // Does nothing when the SIP engine is not created.
        if (lc != null) {
            lc.pauseAllCalls();
        }
    }

    /** Adds a call to the call history. */
    public void saveCallLog(CallLogManager.CallLog log) {
        // Hands the entry to CallLogManager, which saves it.
        CallLogManager.getInstance(this).save(log);
    }
}
