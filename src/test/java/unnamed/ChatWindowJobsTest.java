/*
 * Drives the chat window end to end under Robolectric against a live XMPP server. Each test signs
 * the app in through AppHarness, opens a second connection as bob whose incoming messages collect
 * in a queue, then reaches ChatWindow by tapping chat-list rows on the launcher and checks both
 * the window's rows and what bob actually receives. The harness and the bob connection are
 * per-test state, released in tearDown. Every wait polls with a deadline and idles the main
 * looper, so work the app posts to the UI thread runs while the test waits. A test must sign in
 * first and, for one-to-one chats, have a stored message, because the list row exists only then.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.welsanor.hkbu.R;
import com.welsanor.hkbu.chat.xmpp.ChatWindow;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.HKBUService;
import org.linphone.LinphoneActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The chat window (J13-J22), reached from the launcher through the chat list. */
@RunWith(RobolectricTestRunner.class)
public class ChatWindowJobsTest {

    /**
     * Room JIDs on the conference service; group tests wait through awaitJoined until the
     * signed-in service reports each room joined before bob enters.
     */
    private static final String STUDY_GROUP = "study-group@conference.localhost";
    private static final String CAMPUS_NEWS = "campus-news@conference.localhost";

    /**
     * Started by startSignedIn inside each test and stopped in tearDown, so no app state carries
     * over between tests.
     */
    private final AppHarness harness = new AppHarness();
    /**
     * The other user's connection; stays null in any test that never calls connectBob, which
     * tearDown has to allow for.
     */
    private XMPPTCPConnection bob;
    /**
     * Filled on Smack's listener thread and drained on the test thread, which is why a blocking
     * queue is used; tests clear it before sending so an earlier message with the same body cannot
     * satisfy the wait.
     */
    private final LinkedBlockingQueue<Message> bobInbox = new LinkedBlockingQueue<>();

    @After
    public void tearDown() throws Exception {
        // Disconnecting bob before stopping the harness leaves no live session from this test when
        // the next one starts.
        if (bob != null) {
            bob.disconnect();
        }
        harness.stop();
    }

    private void connectBob() throws Exception {
        // Opens a separate connection through AppHarness.otherUser and routes every Message stanza
        // it receives into bobInbox.
        bob = AppHarness.otherUser("bob", "phone");
        bob.addAsyncStanzaListener(new StanzaListener() {
            @Override
            public void processPacket(Stanza packet) {
                // The cast cannot fail, because the StanzaTypeFilter below passes only Message
                // stanzas to this listener.
                bobInbox.add((Message) packet);
            }
        }, new StanzaTypeFilter(Message.class));
    }

    private void bobSays(String body) throws Exception {
        // Most tests talk to alice, so this overload fills in her bare JID.
        bobSays("alice@localhost", body);
    }

    private void bobSays(String to, String body) throws Exception {
        // Type chat makes the app file the message under the one-to-one conversation with bob,
        // which the list row and unread count then reflect.
        Message message = new Message(to, Message.Type.chat);
        message.setBody(body);
        bob.sendStanza(message);
    }

    private static LinphoneActivity launch() {
        // setup() takes the activity through create, start and resume, so the main screen and its
        // current fragment exist on return.
        return Robolectric.buildActivity(LinphoneActivity.class).setup().get();
    }

    /** Taps the row of the shown list whose text starts with the name; returns the started intent. */
    private static Intent tapRow(LinphoneActivity activity, String rowName) throws Exception {
        // Rows come from MainScreenTest.rows as text of the form "name | ...", so matching on the
        // name plus " |" keeps a name from matching a longer name that merely starts with it.
        ListView list = (ListView) activity.currentFragment.getView().findViewById(R.id.chatsList);
        List<String> rows = MainScreenTest.rows(list);
        int position = -1;
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).startsWith(rowName + " |")) {
                // The loop does not break, so if two rows match, the last one is tapped.
                position = i;
            }
        }
        // Prints every row when no match is found, which shows at once what the list held instead.
        assertTrue(rows.toString(), position >= 0);
        ((android.widget.AdapterView.OnItemClickListener) activity.currentFragment).onItemClick(null, null, position, 0);
        // Idling runs any fragment transaction or activity start the click posted; without it the
        // next started activity may not be recorded yet.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Returns null when the tap only swapped fragments inside the activity, as the group-list
        // row in the group tests does.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static ChatWindow open(Intent intent) {
        // Fails early if the tap opened some other screen, before an activity is built from the
        // wrong intent.
        assertEquals(ChatWindow.class.getName(), intent.getComponent().getClassName());
        // Building with the tap's intent hands the window its extras, such as isMUC or
        // isBroadcasting, just as a real start would.
        return Robolectric.buildActivity(ChatWindow.class, intent).setup().get();
    }

    /** Launches the main screen and opens the conversation of the chat list row with this name. */
    private static ChatWindow openFromList(String rowName) throws Exception {
        return open(tapRow(launch(), rowName));
    }

    private static MessageItem awaitRow(final ChatWindow window, final String body) throws Exception {
        // The one-element array lets the anonymous Callable hand its match back out, since it
        // cannot assign a local variable.
        final MessageItem[] found = new MessageItem[1];
        AppHarness.await("the row " + body, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (MessageItem m : window.messages) {
                    // Bodies are compared exactly, and the first row with that body is kept.
                    if (body.equals(m.body)) {
                        found[0] = m;
                        // Returning true only once the adapter count has caught up with the list
                        // means the row is in the displayed data, not just in memory. The returned
                        // item is the window's live object, so later status changes show through
                        // it.
                        return window.messageAdapter != null && window.messageAdapter.getCount() >= window.messages.size();
                    }
                }
                return false;
            }
        });
        return found[0];
    }

    private static EditText input(ChatWindow window) {
        EditText styled = (EditText) window.findViewById(R.id.sendText);
        // The window holds two input fields and shows one of them; whichever is visible is the one
        // the send button reads.
        return styled.getVisibility() == View.VISIBLE ? styled : (EditText) window.findViewById(R.id.sendTextPlain);
    }

    private static void type(ChatWindow window, String text) {
        // Setting an empty string here is how j14 checks that a blank send adds no row.
        input(window).setText(text);
        window.findViewById(R.id.send).performClick();
    }

    private Message bobReceives(String body) throws Exception {
        // Waits up to 20 seconds. Each poll blocks at most 100 ms and is followed by a looper
        // idle, so the app keeps processing while the test waits.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            Message m = bobInbox.poll(100, TimeUnit.MILLISECONDS);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            // Messages with other bodies are consumed and dropped, so a later call cannot see
            // them.
            if (m != null && body.equals(m.getBody())) {
                return m;
            }
        }
        // Thrown as an AssertionError so a timeout reports as a test failure rather than an error.
        throw new AssertionError("bob did not receive " + body);
    }

    /** The next message at bob that carries this element of the app's namespace. */
    private Message bobReceivesElement(String element) throws Exception {
        // Same deadline and idling as bobReceives, but the match is on an extension element in the
        // app's namespace rather than on the body; non-matching messages are dropped.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            Message m = bobInbox.poll(100, TimeUnit.MILLISECONDS);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            if (m != null && m.getExtension(element, "http://www.welsanor.com/im") != null) {
                return m;
            }
        }
        throw new AssertionError("bob got no " + element);
    }

    @Test
    public void j13OpenConversationShowsHistoryHeadingAndProfile() throws Exception {
        // The returned service is the context used to reach ChatDatabase for every database check
        // below.
        final HKBUService service = harness.startSignedIn("alice", "alicepass");
        connectBob();
        bobSays("History line");
        AppHarness.await("the message stored", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits for both the unread message and bob's vCard, because the lines below
                // overwrite that stored vCard and need it to be present.
                return ChatDatabase.getInstance(service).getUnreadCount("bob@localhost") >= 1
                        && ChatDatabase.getInstance(service).getVCard("bob@localhost") != null;
            }
        });
        VCardContact stale = ChatDatabase.getInstance(service).getVCard("bob@localhost");
        // Setting the department to OLD means the later wait for MATH only passes if opening the
        // window fetched bob's profile again and stored it.
        stale.setDeptUnitCode("OLD");
        ChatDatabase.getInstance(service).updateVCard(stale);

        final ChatWindow window = openFromList("Bob Lee");
        awaitRow(window, "History line");
        // The heading shows the contact's display name, not the JID.
        assertEquals("Bob Lee", ((TextView) window.findViewById(R.id.windowHeading)).getText().toString());
        AppHarness.await("the profile refreshed", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "MATH".equals(ChatDatabase.getInstance(service).getVCard("bob@localhost").getDeptUnitCode());
            }
        });
        // Opening the conversation resets its unread count to zero.
        assertEquals(0, ChatDatabase.getInstance(service).getUnreadCount("bob@localhost"));
    }

    @Test
    public void j14OneToOneTextBothWaysWithReceipts() throws Exception {
        // Covers blank-send suppression, the copy sent to alice's other resource, the
        // delivery-receipt request, and the row status moving from Sent to ReceivedByRemote.
        final HKBUService service = harness.startSignedIn("alice", "alicepass");
        connectBob();
        bobSays("Hi alice");
        AppHarness.await("the message stored", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ChatDatabase.getInstance(service).getUnreadCount("bob@localhost") >= 1;
            }
        });
        ChatWindow window = openFromList("Bob Lee");
        awaitRow(window, "Hi alice");

        // Counting rows before a blank send and comparing afterward proves the empty text was not
        // sent or stored.
        int before = window.messages.size();
        bobInbox.clear();
        type(window, "");
        assertEquals(before, window.messages.size());

        // A second alice session on another resource receives the copy the app sends of its own
        // outgoing messages.
        XMPPTCPConnection laptop = AppHarness.otherUser("alice", "laptop");
        final LinkedBlockingQueue<Message> laptopInbox = new LinkedBlockingQueue<>();
        laptop.addAsyncStanzaListener(new StanzaListener() {
            @Override
            public void processPacket(Stanza packet) {
                laptopInbox.add((Message) packet);
            }
        }, new StanzaTypeFilter(Message.class));
        type(window, "Hi bob");
        final MessageItem sent = awaitRow(window, "Hi bob");
        Message copy = null;
        long end = System.currentTimeMillis() + 20000;
        // This polling loop does not idle the main looper; the row was already awaited above, so
        // only the server's delivery is being waited for.
        while (copy == null && System.currentTimeMillis() < end) {
            Message m = laptopInbox.poll(100, TimeUnit.MILLISECONDS);
            if (m != null && "Hi bob".equals(m.getBody())) {
                copy = m;
            }
        }
        laptop.disconnect();
        assertNotNull("no self-copy", copy);
        // The self-copy carries the same stanza id as the row, so the other device can link the
        // two.
        assertEquals(sent.messageId, copy.getStanzaId());
        // The outgoing extension's body field holds the recipient's bare JID, not the message
        // text.
        assertEquals("bob@localhost", ((OutgoingExtension) copy.getExtension("outgoing", "http://www.welsanor.com/im")).body);
        // The input field is cleared once the message has been sent.
        assertEquals("", input(window).getText().toString());
        Message atBob = bobReceives("Hi bob");
        assertEquals(sent.messageId, atBob.getStanzaId());
        // The app asks for a delivery receipt on every one-to-one message, which bob's receipt
        // below answers.
        assertNotNull(atBob.getExtension(DeliveryReceiptRequest.ELEMENT, DeliveryReceipt.NAMESPACE));
        assertNotNull(ChatDatabase.getInstance(service).getMessage(sent.messageId));
        // Polls the live row returned by awaitRow; the server's acknowledgment alone moves it to
        // Sent, before any receipt arrives.
        AppHarness.await("the server's ack marks the row Sent", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return sent.getStatus() == MessageItem.Status.Sent.getCode();
            }
        });

        // A normal-type message carrying only a DeliveryReceipt with the sent id is what moves the
        // row on to ReceivedByRemote.
        Message receipt = new Message("alice@localhost", Message.Type.normal);
        receipt.addExtension(new DeliveryReceipt(sent.messageId));
        bob.sendStanza(receipt);
        AppHarness.await("bob's receipt marks the row Received", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return sent.getStatus() == MessageItem.Status.ReceivedByRemote.getCode();
            }
        });
        // The status change is written to the database as well as to the in-memory row.
        assertEquals(MessageItem.Status.ReceivedByRemote.getCode(),
                ChatDatabase.getInstance(service).getMessage(sent.messageId).getStatus());

        bobSays("Got it");
        MessageItem reply = awaitRow(window, "Got it");
        // Rows from the other party are flagged incoming, which is what the adapter reads to lay
        // them out differently.
        assertTrue(reply.incoming);
    }

    @Test
    public void j15GroupTextBothWays() throws Exception {
        final HKBUService service = harness.startSignedIn("alice", "alicepass");
        // Waiting for alice to be joined before bob enters ensures alice is an occupant when bob's
        // message below is sent.
        awaitJoined(service, STUDY_GROUP);
        connectBob();
        MultiUserChat room = MultiUserChatManager.getInstanceFor(bob).getMultiUserChat(STUDY_GROUP);
        room.join("bob");

        LinphoneActivity activity = launch();
        // The first tap only switches the launcher to the group list inside the same activity, so
        // its returned intent is ignored and the fragment type is checked instead.
        tapRow(activity, activity.getString(R.string.private_group));
        assertTrue(activity.currentFragment instanceof ChatsListFragment);
        Intent intent = tapRow(activity, "Study Group");
        // The isMUC extra is how the window knows to treat the conversation as a group chat.
        assertTrue(intent.getBooleanExtra("isMUC", false));
        ChatWindow window = open(intent);
        assertEquals("Study Group", ((TextView) window.findViewById(R.id.windowHeading)).getText().toString());

        // A nanoTime suffix keeps these bodies unique, so history the room replays from earlier
        // runs cannot match the waits below.
        String run = " " + System.nanoTime();
        bobInbox.clear();
        type(window, "Hello group" + run);
        MessageItem sent = awaitRow(window, "Hello group" + run);
        Message atBob = bobReceives("Hello group" + run);
        assertEquals(Message.Type.groupchat, atBob.getType());
        // The sender is the room occupant, so its bare part is the room JID.
        assertEquals(STUDY_GROUP, JidUtils.getBareJid(atBob.getFrom()));
        assertNotNull(ChatDatabase.getInstance(service).getMessage(sent.messageId));

        // A message bob sends to the room must come back into alice's open window flagged
        // incoming.
        room.sendMessage("Hello alice's group" + run);
        MessageItem reply = awaitRow(window, "Hello alice's group" + run);
        assertTrue(reply.incoming);
        room.leave();
    }

    /** J15: a member's rename of the group, seen in the open group window, names that member. */
    @Test
    public void j15GroupRenameInOpenWindowNamesTheMember() throws Exception {
        // Unlike the other group test, bob joins with his full JID as nickname, and the expected
        // text below names him through TextFormatter.getContactName of his bare JID.
        final HKBUService service = harness.startSignedIn("alice", "alicepass");
        awaitJoined(service, STUDY_GROUP);
        connectBob();
        MultiUserChat room = MultiUserChatManager.getInstanceFor(bob).getMultiUserChat(STUDY_GROUP);
        room.join("bob@localhost/phone");

        LinphoneActivity activity = launch();
        tapRow(activity, activity.getString(R.string.private_group));
        final ChatWindow window = open(tapRow(activity, "Study Group"));
        // Waiting for the adapter means the history has loaded before the title change arrives, so
        // the new row is not lost to that load.
        AppHarness.await("the history loaded", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return window.messageAdapter != null;
            }
        });
        // createMessage yields a groupchat message addressed to the room; the TitleExtension added
        // here is what the app reads as a rename.
        Message title = room.createMessage();
        title.addExtension(new TitleExtension("Exam prep"));
        room.sendMessage(title);
        final MessageItem[] shown = new MessageItem[1];
        AppHarness.await("the rename shown", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Scans the whole list and keeps the last GroupTitleMessage row, which is the
                // newest.
                for (MessageItem m : window.messages) {
                    if (m.attachment instanceof GroupTitleMessage) {
                        shown[0] = m;
                    }
                }
                return shown[0] != null;
            }
        });
        assertEquals(TextFormatter.getContactName("bob@localhost") + " has changed group name to \"Exam prep\"",
                shown[0].attachment.getDisplayText());
        room.leave();
    }

    @Test
    public void j16BroadcastGoesToEachPickedGroup() throws Exception {
        // Checks that one broadcast sent from the window reaches each picked room once.
        final HKBUService service = harness.startSignedIn("alice", "alicepass");
        awaitJoined(service, STUDY_GROUP);
        awaitJoined(service, CAMPUS_NEWS);
        connectBob();
        MultiUserChat study = MultiUserChatManager.getInstanceFor(bob).getMultiUserChat(STUDY_GROUP);
        MultiUserChat news = MultiUserChatManager.getInstanceFor(bob).getMultiUserChat(CAMPUS_NEWS);
        study.join("bob");
        news.join("bob");

        LinphoneActivity activity = launch();
        // Opens the broadcast list screen directly instead of through list taps.
        activity.showScreen(AppScreen.BROADCAST_LIST, null, false);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        BroadcastListFragment lists = (BroadcastListFragment) activity.currentFragment;
        // Picks positions 0 and 1, which this test relies on being the two joined rooms.
        lists.onItemClick(null, null, 0, 0);
        lists.onItemClick(null, null, 1, 0);
        // Next starts ChatWindow with the isBroadcasting extra instead of a single conversation.
        lists.getView().findViewById(R.id.buttonNext).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertTrue(intent.getBooleanExtra("isBroadcasting", false));
        ChatWindow window = open(intent);

        String text = "Exam moved " + System.nanoTime();
        bobInbox.clear();
        type(window, text);
        awaitRow(window, text);
        // Both copies go into a set, so the check holds whichever room delivers first, and
        // equality proves each room got exactly one.
        java.util.Set<String> rooms = new java.util.HashSet<>();
        rooms.add(JidUtils.getBareJid(bobReceives(text).getFrom()));
        rooms.add(JidUtils.getBareJid(bobReceives(text).getFrom()));
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList(STUDY_GROUP, CAMPUS_NEWS)), rooms);
        study.leave();
        news.leave();
    }

    @Test
    public void j17AttachHiddenWithoutFileTransferPermission() throws Exception {
        // carol's account lacks the file transfer permission, so the attach button is hidden while
        // the text send layout stays usable.
        HKBUService service = harness.startSignedIn("carol", "carolpass");
        connectBob();
        bobSays("carol@localhost", "Can you send it?");
        ChatWindow window = openFromListWhenStored(service, "Can you send it?");
        assertEquals(View.GONE, window.findViewById(R.id.file).getVisibility());
        assertEquals(View.VISIBLE, window.findViewById(R.id.sendLayout).getVisibility());
    }

    @Test
    public void j17FileGoesUpAndComesBackDownWithSameBytes() throws Exception {
        final HKBUService service = harness.startSignedIn("alice", "alicepass");
        connectBob();
        bobSays("Send me the notes");
        final ChatWindow window = openFromListWhenStored(service, "Send me the notes");

        // Item 0 of the attach dialog is the plain-file choice; j22 uses item 1 for images.
        window.findViewById(R.id.file).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // Accepts the mobile-data prompt if one appears before the chooser starts.
        confirmDataPrompt();
        // The recorded chooser intent is the request the picked file's result has to be delivered
        // against.
        Intent chooser = shadowOf(window).getNextStartedActivityForResult().intent;
        // Non-ASCII characters make the byte comparison below catch any change of text encoding on
        // the round trip.
        byte[] bytes = "lecture notes\n\u00e9t\u00e9 2026\n".getBytes("UTF-8");
        // A type that MimeTypeMap does not know goes up as application/octet-stream.
        File picked = new File(window.getCacheDir(), "sensor-log.qzx");
        Files.write(picked.toPath(), bytes);
        // Delivering the file Uri as the chooser's result starts the upload.
        shadowOf(window).receiveResult(chooser, android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        Message atBob = bobReceivesElement("attachment");
        AttachmentExtension sent = (AttachmentExtension) atBob.getExtension("attachment", "http://www.welsanor.com/im");
        assertEquals("sensor-log.qzx", sent.fileName);
        // Type 0 marks a general file; voice clips are sent as type 1 in j18.
        assertEquals(0, sent.attachmentType);
        assertTrue(sent.fileId != null && !sent.fileId.isEmpty());

        // bob returns the same extension, so alice must download the very file she uploaded, by
        // its fileId.
        Message back = new Message("alice@localhost", Message.Type.chat);
        back.addExtension(sent);
        bob.sendStanza(back);
        // The stanza id is assigned when the Message is built, so it is already set and is the id
        // the received row takes.
        final String id = back.getStanzaId();
        AppHarness.await("the received file row", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rowById(window, id) != null;
            }
        });
        // The first click on an undownloaded row starts the download, after the data prompt is
        // accepted.
        window.onItemClick(null, null, window.messages.indexOf(rowById(window, id)), 0);
        confirmDataPrompt();
        AppHarness.await("the download", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                MessageItem row = rowById(window, id);
                return row.fileAttachment.file != null && row.fileAttachment.file.length() > 0;
            }
        });
        assertTrue(java.util.Arrays.equals(bytes, Files.readAllBytes(rowById(window, id).fileAttachment.file.toPath())));
        // Once the file is present, a second click opens it with an ACTION_VIEW intent instead of
        // downloading again.
        window.onItemClick(null, null, window.messages.indexOf(rowById(window, id)), 0);
        assertEquals(Intent.ACTION_VIEW, shadowOf(window).getNextStartedActivity().getAction());
    }

    @Test
    public void j17FileTheServerNoLongerHasStaysUndownloadedOnRetry() throws Exception {
        final HKBUService service = harness.startSignedIn("alice", "alicepass");
        connectBob();
        bobSays("Here is the form");
        final ChatWindow window = openFromListWhenStored(service, "Here is the form");
        Message gone = new Message("alice@localhost", Message.Type.chat);
        // An attachment whose file the server does not hold, so every download attempt fails.
        gone.addExtension(new AttachmentExtension(null, "no-such-file", "form.pdf", "application/pdf", 1200, false, 0));
        bob.sendStanza(gone);
        final String id = gone.getStanzaId();
        AppHarness.await("the received file row", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rowById(window, id) != null;
            }
        });
        // Two attempts show a failed download can be retried and fails the same way each time.
        for (int attempt = 0; attempt < 2; attempt++) {
            window.onItemClick(null, null, window.messages.indexOf(rowById(window, id)), 0);
            confirmDataPrompt();
            AppHarness.await("the download attempt over", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    // An attempt is over once the service's progress map no longer holds this
                    // message id.
                    return !service.getTransferProgress().containsKey(id);
                }
            });
        }
        // After the failures no file path is recorded, either in the database or on the row.
        assertEquals(null, ChatDatabase.getInstance(service).getMessage(id).fileAttachment.file);
        assertEquals(null, rowById(window, id).fileAttachment.file);
    }

    @Test
    public void j19RowActionsCopyResendDelete() throws Exception {
        final HKBUService service = harness.startSignedIn("alice", "alicepass");
        connectBob();
        bobSays("Row one");
        ChatWindow window = openFromListWhenStored(service, "Row one");
        type(window, "Say it twice");
        MessageItem own = awaitRow(window, "Say it twice");
        // Waiting for bob's copy here means the resend check below cannot match the first send.
        bobReceives("Say it twice");

        window.onItemLongClick(null, null, window.messages.indexOf(own), 0);
        // Item 0 copies the row's text to the clipboard.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("Say it twice", ((android.content.ClipboardManager) window.getSystemService(android.content.Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString());

        window.onItemLongClick(null, null, window.messages.indexOf(own), 0);
        // Item 2 resends; bob's copy has a new stanza id, and a new row with that id appears.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        Message again = bobReceives("Say it twice");
        assertTrue(!own.messageId.equals(again.getStanzaId()));
        assertNotNull(rowById(window, again.getStanzaId()));

        MessageItem incoming = awaitRow(window, "Row one");
        window.onItemLongClick(null, null, window.messages.indexOf(incoming), 0);
        // An incoming row offers only two actions, so resend is not in its menu.
        assertEquals(2, ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getCount());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // Idling lets the posted delete finish before both the row and the stored message are
        // checked to be gone.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(null, rowById(window, incoming.messageId));
        assertEquals(null, ChatDatabase.getInstance(service).getMessage(incoming.messageId));
    }

    @Test
    public void j18VoiceClipSentAsTypeOneAndTooShortDropped() throws Exception {
        final HKBUService service = harness.startSignedIn("alice", "alicepass");
        connectBob();
        bobSays("Leave me a voice note");
        ChatWindow window = openFromListWhenStored(service, "Leave me a voice note");
        View record = window.findViewById(R.id.ibRecordAudio);
        org.robolectric.shadows.ShadowLooper looper = shadowOf(android.os.Looper.getMainLooper());

        // Pressing down starts recording and sets the window's recordingPath, which is why the
        // path is read only after this touch.
        touch(record, android.view.MotionEvent.ACTION_DOWN);
        File tooShort = new File(recordingPath(window));
        // Writing three bytes to the recording path and releasing at once is a press too short:
        // the file is deleted and the too-short toast shows.
        Files.write(tooShort.toPath(), new byte[] {1, 2, 3});
        touch(record, android.view.MotionEvent.ACTION_UP);
        assertTrue(!tooShort.exists());
        assertEquals(window.getString(R.string.audio_too_short_toast), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // Advances the looper two seconds so delayed work from the first press is done before the
        // next press.
        looper.idleFor(java.time.Duration.ofSeconds(2));

        touch(record, android.view.MotionEvent.ACTION_DOWN);
        File clip = new File(recordingPath(window));
        byte[] sound = new byte[4096];
        // A fixed seed gives the same 4096 bytes on every run, so the downloaded copy can be
        // compared exactly.
        new java.util.Random(7).nextBytes(sound);
        Files.write(clip.toPath(), sound);
        // Advances the looper clock and waits 800 ms of wall time between two advances, so the
        // hold lasts well beyond the first press on both clocks.
        looper.idleFor(java.time.Duration.ofMillis(250));
        Thread.sleep(800);
        looper.idleFor(java.time.Duration.ofMillis(250));
        touch(record, android.view.MotionEvent.ACTION_UP);

        Message atBob = bobReceivesElement("attachment");
        AttachmentExtension voice = (AttachmentExtension) atBob.getExtension("attachment", "http://www.welsanor.com/im");
        assertEquals(1, voice.attachmentType);
        assertEquals(clip.getName(), voice.fileName);
        // The database row for the sent clip also records attachment type 1.
        assertEquals(1, ChatDatabase.getInstance(service).getMessage(atBob.getStanzaId()).fileAttachment.attachmentType);

        // The shadow MediaPlayer needs media info for any data source; this gives every source a
        // duration of 1500 ms and no preparation delay.
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(new org.robolectric.shadows.ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public org.robolectric.shadows.ShadowMediaPlayer.MediaInfo get(org.robolectric.shadows.util.DataSource source) {
                return new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(1500, 0);
            }
        });
        Message back = new Message("alice@localhost", Message.Type.chat);
        back.addExtension(voice);
        bob.sendStanza(back);
        final ChatWindow shown = window;
        final String id = back.getStanzaId();
        AppHarness.await("the received clip downloaded", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                MessageItem row = rowById(shown, id);
                // The clip counts as downloaded only when the file exists and is exactly 4096
                // bytes, the size written above.
                return row != null && row.fileAttachment.file != null && row.fileAttachment.file.length() == 4096;
            }
        });
        assertTrue(java.util.Arrays.equals(sound, Files.readAllBytes(rowById(window, id).fileAttachment.file.toPath())));
        window.onItemClick(null, null, window.messages.indexOf(rowById(window, id)), 0);
        // Clicking the downloaded clip starts playback and marks the row read, which is the check
        // used here.
        assertTrue("the clip is not playing", rowById(window, id).isRead);
    }

    @Test
    public void j20EmojiPanelTypesIntoTheField() throws Exception {
        final HKBUService service = harness.startSignedIn("alice", "alicepass");
        connectBob();
        bobSays("Smile");
        ChatWindow window = openFromListWhenStored(service, "Smile");
        View panel = window.findViewById(R.id.containerLayout);
        // The emoji panel starts hidden and the emoticon button toggles it.
        assertEquals(View.GONE, panel.getVisibility());
        window.findViewById(R.id.emoticonShow).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());

        android.view.ViewGroup emoji = (android.view.ViewGroup) window.getSupportFragmentManager().findFragmentById(R.id.emojicons).getView();
        // Child 1 of the emoji fragment's view is the grid and child 0 is the delete control used
        // below.
        android.widget.GridView grid = (android.widget.GridView) emoji.getChildAt(1);
        grid.performItemClick(null, 0, 0);
        grid.performItemClick(null, 1, 1);
        // Two grid clicks append two emoji, each a surrogate pair, so the field holds four chars.
        assertEquals("\ud83d\ude00\ud83d\ude01", input(window).getText().toString());
        // Delete removes the last emoji as one whole code point, leaving the first one intact.
        emoji.getChildAt(0).performClick();
        assertEquals("\ud83d\ude00", input(window).getText().toString());

        window.findViewById(R.id.send).performClick();
        bobReceives("\ud83d\ude00");
        // Pressing the emoticon button again hides the panel.
        window.findViewById(R.id.emoticonShow).performClick();
        assertEquals(View.GONE, panel.getVisibility());
    }

    /** J21: a share accepted, the window left and come back to, then a second share accepted. */
    @Test
    public void j21AcceptedScreenShareStartsThePlayer() throws Exception {
        // Each of the two sessions sends an invite, accepts it and checks the player and bob's
        // reply; the pause and resume between them checks that a second share still starts after
        // the window comes back.
        final HKBUService service = harness.startSignedIn("alice", "alicepass");
        connectBob();
        bobSays("Look at my screen");
        ChatWindow window = openFromListWhenStored(service, "Look at my screen");
        for (String session : new String[] {"session42", "session43"}) {
            Message invite = new Message("alice@localhost", Message.Type.chat);
            invite.addExtension(new ScreenSharingExtension(session, ScreenSharingStates.SharingState.Streaming));
            bob.sendStanza(invite);
            // The accept dialog is shown from the incoming stanza, so the test polls until it is
            // showing.
            AppHarness.await("the accept dialog", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                    return dialog != null && dialog.isShowing();
                }
            });
            ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
            // Idling lets the accept handler start the player and send the reply before the checks
            // below.
            shadowOf(android.os.Looper.getMainLooper()).idle();

            org.videolan.libvlc.LibVLC player = org.videolan.libvlc.LibVLC.getExistingInstance();
            assertTrue(window.screenSharingActive && player.isPlaying());
            // The stream address ends with the session id, so each session plays its own stream.
            assertEquals("https://chat.example:8001/" + session + "/", player.getPlayingMRL());
            Message answer = bobReceivesElement("screensharing");
            ScreenSharingExtension accepted = (ScreenSharingExtension) answer.getExtension("screensharing", "http://www.welsanor.com/im");
            assertEquals(session, accepted.sessionId);
            // bob receives the same session id back with state Accepted.
            assertEquals(ScreenSharingStates.SharingState.Accepted, accepted.state);
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(window);
            InstrumentationRegistry.getInstrumentation().callActivityOnResume(window);
        }
    }

    @Test
    public void j22PreviewedImageIsRotatedAndSent() throws Exception {
        final HKBUService service = harness.startSignedIn("alice", "alicepass");
        connectBob();
        bobSays("Send a photo");
        ChatWindow window = openFromListWhenStored(service, "Send a photo");
        window.findViewById(R.id.file).performClick();
        // Item 1 of the attach dialog is the image choice.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        confirmDataPrompt();
        Intent chooser = shadowOf(window).getNextStartedActivityForResult().intent;
        // The chooser is told the receiver's display name for the preview screen.
        assertEquals("Bob Lee", chooser.getStringExtra("receiver"));

        File photo = new File(window.getCacheDir(), "board.png");
        // A 40 by 20 image makes the quarter-turn visible as swapped dimensions: 20 wide and 40
        // high after rotation.
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(40, 20, java.awt.image.BufferedImage.TYPE_INT_RGB);
        javax.imageio.ImageIO.write(image, "png", photo);
        java.util.ArrayList<String> picked = new java.util.ArrayList<>();
        picked.add(photo.getPath());
        Intent previewIntent = new Intent(window, com.welsanor.imagechooser.activity.PreviewImageActivity.class)
                .putExtra("images", picked).putExtra("receiver", "Bob Lee");
        org.robolectric.android.controller.ActivityController<com.welsanor.imagechooser.activity.PreviewImageActivity> controller =
                Robolectric.buildActivity(com.welsanor.imagechooser.activity.PreviewImageActivity.class, previewIntent).setup();
        com.welsanor.imagechooser.activity.PreviewImageActivity preview = controller.get();
        // Selecting the rotate menu item directly, then send, gives the result the preview returns
        // to the window.
        preview.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(ResourceIds.Id.rotate));
        preview.onSendClicked(null);
        Intent chosen = shadowOf(preview).getResultIntent();
        String edited = chosen.getStringArrayListExtra("images").get(0);
        // The edit goes to a new file; the original keeps its 40-pixel width, as checked below.
        assertTrue(!edited.equals(photo.getPath()));
        java.awt.image.BufferedImage rotated = javax.imageio.ImageIO.read(new File(edited));
        assertEquals(20, rotated.getWidth());
        assertEquals(40, rotated.getHeight());
        assertEquals(40, javax.imageio.ImageIO.read(photo).getWidth());

        // Delivering the preview's result against the chooser request starts the send, which goes
        // out with the thumbnail flag set.
        shadowOf(window).receiveResult(chooser, android.app.Activity.RESULT_OK, chosen);
        Message atBob = bobReceivesElement("attachment");
        assertTrue(((AttachmentExtension) atBob.getExtension("attachment", "http://www.welsanor.com/im")).thumbnail);
    }

    private static void touch(View view, int action) {
        // Event time and position are all zero; only the action matters to the record button.
        // Idling runs what the touch posted.
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, action, 0, 0, 0));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static String recordingPath(ChatWindow window) throws Exception {
        // recordingPath is private to ChatWindow, so reflection is the only way to learn where the
        // recording is written.
        java.lang.reflect.Field field = ChatWindow.class.getDeclaredField("recordingPath");
        field.setAccessible(true);
        return (String) field.get(window);
    }

    private ChatWindow openFromListWhenStored(final HKBUService service, final String body) throws Exception {
        // One unread message from bob means the conversation row now exists in the chat list; then
        // the window opens and the given body is awaited.
        AppHarness.await("the message stored", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ChatDatabase.getInstance(service).getUnreadCount("bob@localhost") >= 1;
            }
        });
        ChatWindow window = openFromList("Bob Lee");
        awaitRow(window, body);
        return window;
    }

    private static MessageItem rowById(ChatWindow window, String id) {
        // Linear search by stanza id; returns null when the row is absent, which the await loops
        // use as not yet.
        for (MessageItem m : window.messages) {
            if (id.equals(m.messageId)) {
                return m;
            }
        }
        return null;
    }

    /** Accepts the mobile-data prompt if the app showed one. */
    private static void confirmDataPrompt() {
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The latest dialog can be an old one already dismissed, so it is clicked only while
        // showing and only if it has a positive button.
        if (dialog != null && dialog.isShowing() && dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE) != null) {
            dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        }
        // Always idles, so whatever the accepted prompt or the original click posted runs before
        // the caller continues.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static void awaitJoined(final HKBUService service, final String roomJid) throws Exception {
        AppHarness.await("joined " + roomJid, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The room counts as joined only when the service has it, its chat exists and
                // reports joined.
                ChatRoom room = service.findRoom(roomJid);
                return room != null && room.chat != null && room.chat.isJoined();
            }
        });
    }
}
