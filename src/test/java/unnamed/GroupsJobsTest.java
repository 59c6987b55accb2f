/*
 * Drives the app's group-chat and directory-contact screens end to end under Robolectric, checking
 * each user action against three observers: real XMPP connections for other users, the backend's
 * group-info and initialize API calls, and the app's local chat database. Each test signs in
 * through AppHarness and walks from the launcher by building every next activity from the intent
 * the previous screen fired, since Robolectric records started intents instead of launching them.
 * Network replies arrive on other threads, so results are polled with AppHarness.await rather than
 * read at once. Two pieces of state are shared per test: the extra connections, closed in
 * tearDown, and lastChat, the chat-window intent that createGroup or the group-type test leaves
 * for groupDetails.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welsanor.hkbu.R;
import com.welsanor.hkbu.chat.xmpp.ChatProfileActivity;
import com.welsanor.hkbu.chat.xmpp.ChatWindow;
import com.welsanor.hkbu.chat.xmpp.StartSearchHKBUContacts;
import com.welsanor.hkbu.chat.xmpp.GroupDetailPage;
import com.welsanor.hkbu.chat.xmpp.StartGroupChat;
import com.welsanor.hkbu.chat.xmpp.StartOneToOneChat;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.HKBUService;
import org.linphone.LinphoneActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Groups and contacts (J23-J29), from the launcher against Prosody and the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GroupsJobsTest {

    /**
     * JUnit builds a new instance for every test method, so each test gets its own harness and its
     * own sign-in.
     */
    private final AppHarness harness = new AppHarness();
    /**
     * Every connection opened by other() is recorded here so tearDown can close it; nothing else
     * disconnects them.
     */
    private final List<XMPPTCPConnection> others = new ArrayList<>();

    /**
     * Runs after every test, including a failing one, so extra users are signed out before the
     * harness stops.
     */
    @After
    public void tearDown() throws Exception {
        for (XMPPTCPConnection c : others) {
            c.disconnect();
        }
        harness.stop();
    }

    /**
     * Signs in another directory user on a resource name made unique with nanoTime, so two
     * connections for the same account in one run never share a full JID. Callers must pass a
     * thread-safe list, because the listener appends from Smack's threads while tests poll it from
     * the test thread.
     */
    private XMPPTCPConnection other(String ssoid, final List<Message> inbox) throws Exception {
        XMPPTCPConnection c = AppHarness.otherUser(ssoid, "phone" + System.nanoTime());
        others.add(c);
        c.addAsyncStanzaListener(new StanzaListener() {
            @Override
            public void processPacket(Stanza packet) {
                // The cast holds because the MESSAGE filter below lets only message stanzas
                // through to this listener.
                inbox.add((Message) packet);
            }
        }, StanzaTypeFilter.MESSAGE);
        return c;
    }

    /**
     * The session has to exist before the launcher is built; setup() runs create, start and resume
     * in one call.
     */
    private LinphoneActivity launch() throws Exception {
        harness.startSignedIn("alice", "alicepass");
        return Robolectric.buildActivity(LinphoneActivity.class).setup().get();
    }

    /** Chat list options button, then the dialog's item; returns the screen it starts. */
    private <T extends Activity> T fromChatListOption(LinphoneActivity main, int item, Class<T> cls) {
        ((ChatListFragment) main.currentFragment).getView().findViewById(R.id.buttonTwo).performClick();
        // In the options dialog, item 0 leads to the one-to-one start screen and item 1 to the
        // group start screen, as the tests below use them.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        // The recorded intent is used to build the next screen by hand, so its extras reach the
        // new activity exactly as the app set them.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(cls, next).setup().get();
    }

    /** Types a query in a search screen, runs it, and waits for the result rows. */
    static ListView search(Activity screen, String query, final int atLeast) throws Exception {
        ((EditText) screen.findViewById(R.id.searchText)).setText(query);
        // Uses the start button, so the query runs whatever the keyboard's IME action does.
        screen.findViewById(R.id.startSearch).performClick();
        final ListView list = (ListView) screen.findViewById(R.id.searchResults);
        final android.view.View loading = screen.findViewById(R.id.loadingView);
        // Both conditions must hold: the loading view hidden and at least atLeast rows. With
        // atLeast 0, an unknown query returns once loading ends and the adapter exists, leaving a
        // count of 0 for the caller to assert.
        AppHarness.await("search results for " + query, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return loading.getVisibility() != android.view.View.VISIBLE
                        && list.getAdapter() != null && list.getAdapter().getCount() >= atLeast;
            }
        });
        return list;
    }

    /**
     * Looks up a room by its local part, the text before "@" in the room JID, and returns the
     * first entry of the reply's "list", or null when the backend knows no such room.
     */
    static JSONObject backendRoom(String roomLocal) throws Exception {
        HashMap<String, String> params = new HashMap<>();
        params.put("muc_room", roomLocal);
        JSONArray list = new UChatApiRequest(HKBUService.getInstance().session, UChatApiRequest.ApiAction.GetGroupChatInfo,
                params, null, null).executeNow().getJSONArray("list");
        return list.length() == 0 ? null : list.getJSONObject(0);
    }

    /**
     * Builds the row through the adapter and clicks that view, so only a listener the adapter put
     * on the row runs; the ListView's own item listener is not called.
     */
    static void clickRow(ListView list, int position) {
        list.getAdapter().getView(position, null, list).performClick();
    }

    /** Creates a group from the chat list's options with the members found by the queries; returns its JID. */
    private String createGroup(LinphoneActivity main, String name, String... queries) throws Exception {
        // Opens the group start screen through option 1 of the chat list dialog.
        final StartGroupChat screen = fromChatListOption(main, 1, StartGroupChat.class);
        ((EditText) screen.findViewById(R.id.groupName)).setText(name);
        for (String query : queries) {
            // Each query picks its first result, so every query must be specific enough to put the
            // wanted member first.
            clickRow(search(screen, query, 1), 0);
        }
        // On this screen buttonTwo is the create action.
        screen.findViewById(R.id.buttonTwo).performClick();
        // Finishing the screen is the sign of success; refusals leave it open, as
        // createGroupRefusals checks.
        AppHarness.await("the group created", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.isFinishing();
            }
        });
        // The chat window the screen opens is kept for groupDetails; its "other_id" extra carries
        // the new room's JID.
        lastChat = shadowOf(screen).getNextStartedActivity();
        assertEquals(ChatWindow.class.getName(), lastChat.getComponent().getClassName());
        return lastChat.getStringExtra("other_id");
    }

    /**
     * Set by createGroup or by the group-type test; groupDetails reads it, so one of them must run
     * first.
     */
    private Intent lastChat;

    /** Opens the group's details from its chat window header. */
    private GroupDetailPage groupDetails() {
        // A fresh chat window is built from the saved intent; its header button leads to the
        // group's details.
        ChatWindow chat = Robolectric.buildActivity(ChatWindow.class, lastChat).setup().get();
        chat.findViewById(R.id.buttonTwo).performClick();
        Intent next = shadowOf(chat).getNextStartedActivity();
        assertEquals(GroupDetailPage.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(GroupDetailPage.class, next).setup().get();
    }

    /**
     * Matches against the whole serialized stanza, not only the body, so text inside extension
     * elements such as an invitation's room JID or a title element is found too.
     */
    private static boolean received(List<Message> inbox, String text) {
        for (Message m : inbox) {
            if (m.toXML().toString().contains(text)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Polls received until the text shows up in the inbox or AppHarness.await gives up with this
     * description.
     */
    private static void awaitReceived(final List<Message> inbox, final String text) throws Exception {
        AppHarness.await("a message holding " + text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return received(inbox, text);
            }
        });
    }

    /**
     * Compares the backend's members array as JSON text, so order and form must match exactly: a
     * room with the same members listed in another order does not satisfy the wait.
     */
    private static void awaitMembers(final String roomJid, final String members) throws Exception {
        AppHarness.await("members " + members, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                JSONObject room = backendRoom(roomJid.split("@")[0]);
                return room != null && members.equals(room.getJSONArray("members").toString());
            }
        });
    }

    /** J23: new group from the chat list, members from the directory search. */
    @Test
    public void createGroupWithSearchedMembers() throws Exception {
        // CopyOnWriteArrayList lets the listener thread append while the wait loop iterates a
        // snapshot without a ConcurrentModificationException.
        final List<Message> bobInbox = new CopyOnWriteArrayList<>();
        XMPPTCPConnection bob = other("bob", bobInbox);
        LinphoneActivity main = launch();
        // nanoTime keeps group names unique across tests that share the same server and backend.
        String name = "Team " + System.nanoTime();
        String roomJid = createGroup(main, name, "Bob Lee");
        // The room JID must start with the creator's id and "_im_" and live on the conference
        // domain; the JID itself is the failure message.
        assertTrue(roomJid, roomJid.startsWith("alice_im_") && roomJid.endsWith("@conference.localhost"));

        // Queried over the other user's own connection, which proves the room exists on the server
        // and not only in the app.
        assertNotNull(MultiUserChatManager.getInstanceFor(bob).getRoomInfo(roomJid));
        // An invitation to the new room carries its JID in a jid element.
        awaitReceived(bobInbox, "<jid>" + roomJid + "</jid>");
        JSONObject room = backendRoom(roomJid.split("@")[0]);
        assertEquals(name, room.getString("muc_room_name"));
        assertEquals("[\"alice\",\"bob\"]", room.getJSONArray("members").toString());
        // The local database must also record the chosen name for the room.
        assertEquals(name, ChatDatabase.getInstance(main).getRoom(roomJid).roomName);
    }

    /** J24: add a participant from the group details' invite button. */
    @Test
    public void addParticipantToGroup() throws Exception {
        // The third user is online but not picked at creation; they should receive an invitation
        // only after the invite below.
        List<Message> carolInbox = new CopyOnWriteArrayList<>();
        other("carol", carolInbox);
        LinphoneActivity main = launch();
        String roomJid = createGroup(main, "Add " + System.nanoTime(), "Bob Lee");
        GroupDetailPage details = groupDetails();
        // The creator owns the room, so the invite button is shown.
        assertEquals(android.view.View.VISIBLE, details.findViewById(R.id.buttonTwo).getVisibility());
        details.findViewById(R.id.buttonTwo).performClick();
        Intent invite = shadowOf(details).getNextStartedActivity();
        // The invitingTo extra carries the room JID and puts the start screen into invite mode for
        // that room.
        assertEquals(roomJid, invite.getStringExtra("invitingTo"));
        final StartGroupChat screen = Robolectric.buildActivity(StartGroupChat.class, invite).setup().get();
        clickRow(search(screen, "carol", 1), 0);
        screen.findViewById(R.id.buttonTwo).performClick();
        AppHarness.await("the invite sent", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.isFinishing();
            }
        });
        // The invited member is appended after the existing two, matching the backend's order.
        awaitMembers(roomJid, "[\"alice\",\"bob\",\"carol\"]");
        awaitReceived(carolInbox, "<jid>" + roomJid + "</jid>");
        // The service's own room model must also count all three participants.
        assertEquals(3, HKBUService.getInstance().findRoom(roomJid).participants.size());
    }

    /** J25: one-to-one chat with a contact found in the directory; an unknown name finds nothing. */
    @Test
    public void startOneToOneChatFromDirectory() throws Exception {
        LinphoneActivity main = launch();
        // Option 0 opens the one-to-one start screen.
        StartOneToOneChat screen = fromChatListOption(main, 0, StartOneToOneChat.class);
        // an IME action other than done comes with no key event
        ((EditText) screen.findViewById(R.id.searchText)).onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        // A query unique to this run matches nobody, so the list stays empty.
        ListView list = search(screen, "Nobody" + System.nanoTime(), 0);
        assertEquals(0, list.getAdapter().getCount());
        // Searching for the signed-in user's own id yields no rows: the directory does not offer
        // oneself.
        assertEquals(0, search(screen, "alice", 0).getAdapter().getCount());
        list = search(screen, "bob", 1);
        // A result row shows the contact's name and programme joined by " - ".
        assertEquals("Bob Lee - BSc, Yr 2", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.contact_name)).getText().toString());
        // Clicking a result starts the chat at once with the contact's bare JID and closes the
        // search screen.
        clickRow(search(screen, "Carol", 1), 0);
        Intent chat = shadowOf(screen).getNextStartedActivity();
        assertEquals(ChatWindow.class.getName(), chat.getComponent().getClassName());
        assertEquals("carol@localhost", chat.getStringExtra("other_id"));
        assertTrue(screen.isFinishing());
    }

    /** J27: group details: rename (the member gets the title), new picture, set owners, kick, leave. */
    @Test
    public void groupDetailsRenameOwnersKickLeave() throws Exception {
        final List<Message> bobInbox = new CopyOnWriteArrayList<>();
        XMPPTCPConnection bob = other("bob", bobInbox);
        LinphoneActivity main = launch();
        // Two members are picked, so the details page below lists three occupants including the
        // creator.
        final String roomJid = createGroup(main, "Details " + System.nanoTime(), "Bob Lee", "carol");
        // Joining the room makes the second user an occupant, so room broadcasts such as the new
        // title and the kick reach his inbox.
        MultiUserChatManager.getInstanceFor(bob).getMultiUserChat(roomJid).join("bob@localhost/phone");
        final GroupDetailPage details = groupDetails();
        ListView occupants = (ListView) details.findViewById(R.id.groupOccupants);
        assertEquals(3, occupants.getAdapter().getCount());
        // As owner, the creator sees rename, owner management, kick and leave.
        for (int id : new int[] {R.id.edit_group_name, R.id.manageAdmins, R.id.kickParticipants, R.id.leaveGroup}) {
            assertEquals(android.view.View.VISIBLE, details.findViewById(id).getVisibility());
        }

        String newName = "Renamed " + System.nanoTime();
        // The edit button opens the name field; save sends the rename.
        details.findViewById(R.id.edit_group_name).performClick();
        ((EditText) details.findViewById(R.id.groupName)).setText(newName);
        details.findViewById(R.id.edit_save_group_name).performClick();
        // The new name must reach the other member inside a title element.
        awaitReceived(bobInbox, newName + "</title>");
        assertEquals(newName, backendRoom(roomJid.split("@")[0]).getString("muc_room_name"));

        // Tapping the picture opens a chooser; item 0 starts a picker that waits for a result.
        details.findViewById(R.id.group_name_label_on_press).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // A bundled PNG is copied to a temporary file to serve as the picked image.
        File picture = File.createTempFile("group", ".png");
        Files.copy(new File("src/main/res/drawable/hkbu_icon_05.png").toPath(), picture.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // The test answers the pending picker request with RESULT_OK and the file's URI, as a
        // picker would.
        shadowOf(details).receiveResult(shadowOf(details).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picture)));
        final ImageView avatar = (ImageView) details.findViewById(R.id.group_name_label);
        // Waits until the page shows the very same Bitmap object that the avatar cache holds for
        // the room, compared with ==, proving the page draws the cached image.
        AppHarness.await("the new picture on the page", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return avatar.getDrawable() instanceof BitmapDrawable && AvatarLoader.getCachedAvatar(roomJid) != null
                        && ((BitmapDrawable) avatar.getDrawable()).getBitmap() == AvatarLoader.getCachedAvatar(roomJid);
            }
        });

        // owners: alice and bob (row order: alice first, then the others as the room lists them)
        details.findViewById(R.id.manageAdmins).performClick();
        // The first manageAdmins click enters selection mode, the row click toggles the member,
        // and the second click saves.
        clickRow(occupants, rowOf(occupants, "bob@localhost"));
        details.findViewById(R.id.manageAdmins).performClick();
        AppHarness.await("bob an owner", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // The backend's owner list has to name the new owner before the page is checked.
                return backendRoom(roomJid.split("@")[0]).getJSONArray("owner").toString().contains("bob");
            }
        });
        // of two owners only one can be taken off: the last one stays, and bob is put back
        final ListView rows = occupants;
        // The next round starts only once the page marks the new owner's row as selected.
        AppHarness.await("bob an owner on the page", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((VCardContact) rows.getAdapter().getItem(rowOf(rows, "bob@localhost"))).selected;
            }
        });
        details.findViewById(R.id.manageAdmins).performClick();
        clickRow(occupants, rowOf(occupants, "bob@localhost"));
        clickRow(occupants, rowOf(occupants, "alice@localhost"));
        // Unselecting the last remaining owner is refused with this toast.
        assertEquals(details.getString(R.string.owner_count_too_low), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        clickRow(occupants, rowOf(occupants, "bob@localhost"));
        details.findViewById(R.id.manageAdmins).performClick();

        // Same pattern for kicking: enter selection, pick the third member, then confirm.
        details.findViewById(R.id.kickParticipants).performClick();
        clickRow(occupants, rowOf(occupants, "carol@localhost"));
        details.findViewById(R.id.kickParticipants).performClick();
        awaitMembers(roomJid, "[\"alice\",\"bob\"]");
        // The remaining member sees a kick element in a message.
        awaitReceived(bobInbox, "<kick");

        details.findViewById(R.id.leaveGroup).performClick();
        // Leaving needs the confirmation dialog's positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.await("left", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return details.isFinishing();
            }
        });
        // After the creator leaves, only the other member stays on the backend, and the service no
        // longer tracks the room.
        awaitMembers(roomJid, "[\"bob\"]");
        assertEquals(null, HKBUService.getInstance().findRoom(roomJid));
    }

    /** J26: directory search from the contacts tab, the contact's detail, and a chat from there. */
    @Test
    public void directorySearchFromContactsShowsDetail() throws Exception {
        final LinphoneActivity main = launch();
        shadowOf(main).clickMenuItem(R.id.menu_contacts);
        // Idling the main looper runs the fragment change the menu click posted.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(main.currentFragment instanceof ContactsFragment);
        main.currentFragment.getView().findViewById(R.id.search_hkbu_contacts).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(StartSearchHKBUContacts.class.getName(), next.getComponent().getClassName());
        StartSearchHKBUContacts screen = Robolectric.buildActivity(StartSearchHKBUContacts.class, next).setup().get();
        ((EditText) screen.findViewById(R.id.searchText)).onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        ListView list = search(screen, "Carol", 1);
        // Goes through the ListView's item-click path rather than the row view's own listener.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        AppHarness.await("the contact detail", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The detail fragment arrives after the click is handled, and its view only after
                // it is created, so both are awaited.
                return main.currentFragment instanceof DirectoryContactDetailFragment && main.currentFragment.getView() != null;
            }
        });
        ListView details = (ListView) main.currentFragment.getView().findViewById(R.id.frSIPContactDetails);
        StringBuilder shown = new StringBuilder();
        android.view.View send = null;
        // Joins every detail row's text with '|' and remembers the row whose send button is
        // visible.
        for (int i = 0; i < details.getAdapter().getCount(); i++) {
            android.view.View row = details.getAdapter().getView(i, null, details);
            shown.append(((android.widget.TextView) row.findViewById(R.id.details)).getText()).append('|');
            if (row.findViewById(R.id.textSendMessage).getVisibility() == android.view.View.VISIBLE) {
                send = row.findViewById(R.id.textSendMessage);
            }
        }
        // The faculty and the department must appear as consecutive rows, in that order.
        assertTrue(shown.toString(), shown.toString().contains("Faculty of Science|COMP|"));
        send.performClick();
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatWindow.class.getName(), chat.getComponent().getClassName());
        assertEquals("carol@localhost", chat.getStringExtra("other_id"));
    }

    /**
     * Asks the Initialize action for its blocklist part only and returns the array as JSON text,
     * so callers can look for a rule with contains.
     */
    static String blocklist() throws Exception {
        HashMap<String, String> params = new HashMap<>();
        params.put("partial", "blocklist");
        return new UChatApiRequest(HKBUService.getInstance().session, UChatApiRequest.ApiAction.Initialize,
                params, null, null).executeNow().getJSONArray("blocklist").toString();
    }

    /** J28: block IM from the contact's profile drops their messages; unblock lets them in again. */
    @Test
    public void blockAndUnblockFromProfile() throws Exception {
        // The service returned here is used later to open the same database the app writes to.
        final HKBUService service = harness.startSignedIn("alice", "alicepass");
        LinphoneActivity main = Robolectric.buildActivity(LinphoneActivity.class).setup().get();
        XMPPTCPConnection carol = other("carol", new CopyOnWriteArrayList<Message>());
        StartOneToOneChat start = fromChatListOption(main, 0, StartOneToOneChat.class);
        clickRow(search(start, "Carol", 1), 0);
        ChatWindow chat = Robolectric.buildActivity(ChatWindow.class, shadowOf(start).getNextStartedActivity()).setup().get();
        // In a one-to-one chat the header button opens the contact's profile.
        chat.findViewById(R.id.buttonTwo).performClick();
        Intent next = shadowOf(chat).getNextStartedActivity();
        assertEquals(ChatProfileActivity.class.getName(), next.getComponent().getClassName());
        final ChatProfileActivity profile = Robolectric.buildActivity(ChatProfileActivity.class, next).setup().get();
        // The same label toggles blocking; its text names the action a click will do next.
        final android.widget.TextView blockIm = (android.widget.TextView) profile.findViewById(R.id.block_chat);

        blockIm.performClick();
        AppHarness.await("blocked", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return profile.getString(R.string.unblock_im).equals(blockIm.getText().toString());
            }
        });
        // Compared as text, so the keys must appear in the order the backend writes them.
        String rule = "{\"from\":\"carol\",\"to\":\"alice\",\"type\":\"im\"}";
        assertTrue(blocklist().contains(rule));
        Message dropped = new Message("alice@localhost", Message.Type.chat);
        dropped.setBody("while blocked");
        carol.sendStanza(dropped);
        // Nothing shows that a dropped message arrived, so the test waits two seconds before
        // unblocking to let the app handle it.
        final long until = System.currentTimeMillis() + 2000;
        AppHarness.await("the blocked message handled", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return System.currentTimeMillis() > until;
            }
        });

        blockIm.performClick();
        AppHarness.await("unblocked", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return profile.getString(R.string.block_im).equals(blockIm.getText().toString());
            }
        });
        assertFalse(blocklist().contains(rule));
        Message let = new Message("alice@localhost", Message.Type.chat);
        let.setBody("after unblock");
        carol.sendStanza(let);
        // After unblocking, a new message from the same contact must be stored again.
        AppHarness.await("the later message stored", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (MessageItem m : ChatDatabase.getInstance(service).getMessages("carol@localhost")) {
                    if ("after unblock".equals(m.body)) {
                        return true;
                    }
                }
                return false;
            }
        });
        List<String> bodies = new ArrayList<>();
        for (MessageItem m : ChatDatabase.getInstance(service).getMessages("carol@localhost")) {
            bodies.add(m.body);
        }
        // Only the later body is stored, so the message sent while blocked left nothing in the
        // database.
        assertEquals("[after unblock]", bodies.toString());
    }

    /** J29: the contacts tab fetches the directory phonebook on first open; a resync soon after is refused. */
    @Test
    public void contactsListFetchesPhonebookAndLimitsResync() throws Exception {
        LinphoneActivity main = launch();
        shadowOf(main).clickMenuItem(R.id.menu_contacts);
        // The first open of the contacts tab asks whether to fetch the phonebook.
        AppHarness.await("the fetch prompt", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != null
                        && ShadowAlertDialog.getLatestAlertDialog().isShowing();
            }
        });
        android.app.AlertDialog fetch = ShadowAlertDialog.getLatestAlertDialog();
        fetch.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // A second dialog appears only when the app asks about mobile data.
        if (ShadowAlertDialog.getLatestAlertDialog() != fetch) {
            // on mobile data the app first asks before using it
            ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        }
        final ListView list = (ListView) main.currentFragment.getView().findViewById(R.id.contactsList);
        AppHarness.await("the phonebook listed", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // At least the three seeded directory entries must be listed.
                return list.getAdapter() != null && list.getAdapter().getCount() >= 3;
            }
        });
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows read "name - details"; only the name before " - " is kept.
            names.add(((android.widget.TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.name))
                    .getText().toString().split(" - ")[0]);
        }
        // Each name must be found and in alphabetical order: a missing name gives -1 and breaks
        // one of the comparisons.
        assertTrue(names.toString(), names.indexOf("Alice Chan") >= 0
                && names.indexOf("Alice Chan") < names.indexOf("Bob Lee") && names.indexOf("Bob Lee") < names.indexOf("Carol Wong"));

        // The dialog shown before resync lets the code tell whether resync opened a new one.
        android.app.AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        main.currentFragment.getView().findViewById(R.id.resync).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // A new dialog that is not the refusal, such as the mobile-data prompt, is confirmed so
        // the resync request goes on.
        if (ShadowAlertDialog.getLatestAlertDialog() != before && !shadowOf(ShadowAlertDialog.getLatestAlertDialog())
                .getMessage().toString().startsWith("Kindly")) {
            ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        // A resync right after the first fetch is refused with this message.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .startsWith("Kindly sync the contacts again after 10 minutes"));
    }

    /** Creating a group needs a name, a member and the chat connection; a search needs 3 characters; invites skip members. */
    @Test
    public void createGroupRefusals() throws Exception {
        LinphoneActivity main = launch();
        StartGroupChat screen = fromChatListOption(main, 1, StartGroupChat.class);
        // With no name, creating is refused by a dialog.
        screen.findViewById(R.id.buttonTwo).performClick();
        assertEquals(screen.getString(R.string.please_enter_group_name),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ((EditText) screen.findViewById(R.id.groupName)).setText("Nobody here");
        // With a name but no members, the next refusal asks for another participant.
        screen.findViewById(R.id.buttonTwo).performClick();
        assertEquals(screen.getString(R.string.atleast_one_other_participant),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ((EditText) screen.findViewById(R.id.searchText)).setText("bo");
        screen.findViewById(R.id.startSearch).performClick();
        assertEquals("At least 3 characters required", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());

        createGroup(main, "Skip " + System.nanoTime(), "Bob Lee");
        GroupDetailPage details = groupDetails();
        details.findViewById(R.id.buttonTwo).performClick();
        Intent invite = shadowOf(details).getNextStartedActivity();
        org.robolectric.android.controller.ActivityController<StartGroupChat> controller =
                Robolectric.buildActivity(StartGroupChat.class, invite).setup();
        StartGroupChat inviting = controller.get();
        // Picking someone already in the room adds no entry to the invite list.
        clickRow(search(inviting, "Bob Lee", 1), 0);
        assertEquals(0, ((android.view.ViewGroup) inviting.findViewById(R.id.addedContacts)).getChildCount());
        // The invite screen is taken through pause, stop and destroy before the next screen opens.
        controller.pause().stop().destroy();

        // the backend takes the room but the chat connection is gone: the screen says so and stays
        final StartGroupChat offline = fromChatListOption(main, 1, StartGroupChat.class);
        ((EditText) offline.findViewById(R.id.groupName)).setText("Offline " + System.nanoTime());
        clickRow(search(offline, "Bob Lee", 1), 0);
        ((org.jivesoftware.smack.AbstractXMPPConnection) HKBUService.getXmppConnection()).disconnect();
        offline.findViewById(R.id.buttonTwo).performClick();
        AppHarness.await("the failure shown", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != null && offline.getString(R.string.error_create_group)
                        .equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            }
        });
        // After the failure the screen stays open with the entered data.
        assertFalse(offline.isFinishing());
    }

    /** What group details offer a member who owns nothing: a private group nothing, a public one its rename. */
    @Test
    public void groupDetailsOfferByGroupType() throws Exception {
        // Signs in a user who owns none of the seeded groups.
        harness.startSignedIn("bob", "bobpass");
        LinphoneActivity main = Robolectric.buildActivity(LinphoneActivity.class).setup().get();
        // Each case: the chat list's category label, a seeded group name, and the expected rename
        // visibility.
        String[][] cases = {{main.getString(R.string.private_group), "Study Group", "GONE"},
            {main.getString(R.string.message_broadcast), "Campus News", "VISIBLE"}};
        for (String[] c : cases) {
            // Each round starts again from the chat list.
            main.showScreen(AppScreen.CHATSLIST, null, false);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            ListView list = (ListView) main.currentFragment.getView().findViewById(R.id.chatsList);
            ((ChatListFragment) main.currentFragment).onItemClick(null, null, MainScreenTest.rows(list).indexOf(c[0] + " |  | "), 0);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            list = (ListView) main.currentFragment.getView().findViewById(R.id.chatsList);
            ((android.widget.AdapterView.OnItemClickListener) main.currentFragment).onItemClick(null, null,
                    MainScreenTest.rows(list).indexOf(c[1] + " |  | "), 0);
            // The started chat window becomes lastChat, so groupDetails opens this group.
            lastChat = shadowOf(main).getNextStartedActivity();
            GroupDetailPage details = groupDetails();
            String offered = "";
            // Joins five states in a fixed order; only rename may differ, giving e.g.
            // "VISIBLEGONEGONEGONEGONE" for the public group.
            for (int id : new int[] {R.id.edit_group_name, R.id.buttonTwo, R.id.kickParticipants, R.id.manageAdmins, R.id.leaveGroup}) {
                offered += details.findViewById(id).getVisibility() == android.view.View.VISIBLE ? "VISIBLE" : "GONE";
            }
            assertEquals(c[1], c[2] + "GONEGONEGONEGONE", offered);
        }
    }

    /**
     * Finds an occupant row by the JID in its vCard; a missing JID fails the test with that JID in
     * the message.
     */
    private static int rowOf(ListView list, String jid) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (jid.equals(((VCardContact) list.getAdapter().getItem(i)).vcard.getJabberId())) {
                return i;
            }
        }
        throw new AssertionError(jid + " not listed");
    }
}
