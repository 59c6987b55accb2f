/*
 * Checks how the app receives and stores messages. Each test signs the app in through AppHarness,
 * opens a second XMPP connection as another account, and sends stanzas that carry plain bodies or
 * custom extensions. It then waits until the app's ChatDatabase or HKBUService shows the result.
 * The awaitStored helper turns "the app has stored this stanza id" into a blocking wait and
 * returns the stored MessageItem. The last test works PresenceManager's offline path directly and
 * checks that a queued message is resent after a reconnect.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import java.util.concurrent.Callable;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.HKBUService;
import org.robolectric.RobolectricTestRunner;

/** The custom elements as MessageReceiver handles them (J5), and the resend queue (J6). */
@RunWith(RobolectricTestRunner.class)
public class MessageReceiverTest {

    /**
     * JUnit 4 builds a new instance for each test method, so every test gets its own harness and
     * nothing is shared through this field.
     */
    private final AppHarness harness = new AppHarness();
    /**
     * Set only by tests that open the other account's connection; it stays null otherwise, which
     * tearDown checks.
     */
    private XMPPTCPConnection bob;

    @After
    public void tearDown() throws Exception {
        // Runs even when the test failed, closing the second connection before the harness is
        // stopped.
        if (bob != null) {
            bob.disconnect();
        }
        harness.stop();
    }

    /** Waits until the app has stored the message with this id, and gives it. */
    private static MessageItem awaitStored(final HKBUService service, final String id) throws Exception {
        // The condition reads the database afresh each time it is checked, because the row is
        // written by the app's receiving code in its own time. The description names the id, so a
        // timeout says which message never arrived.
        AppHarness.await("message " + id + " stored", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ChatDatabase.getInstance(service).getMessage(id) != null;
            }
        });
        // Read again after the wait, because the condition returns only a Boolean and not the row.
        return ChatDatabase.getInstance(service).getMessage(id);
    }

    /**
     * The message is sent before the app signs in, so it can only arrive at sign-in. The stored
     * time must be the send time, not the arrival time.
     */
    @Test
    public void offlineMessageArrivesWithItsUnreadTime() throws Exception {
        bob = AppHarness.otherUser("bob", "phone");
        Message message = new Message("alice@localhost", Message.Type.chat);
        message.setBody("While you were away");
        final String id = message.getStanzaId();
        long sent = System.currentTimeMillis();
        bob.sendStanza(message);
        // The pause puts at least 1500 ms between sending and sign-in. A time taken on arrival
        // would then be off by 1500 ms or more and fail the check below.
        Thread.sleep(1500);

        final HKBUService service = harness.startSignedIn("alice", "alicepass");
        // getTimestamp gives a Date, and getTime turns it into epoch milliseconds comparable with
        // System.currentTimeMillis.
        long stamped = awaitStored(service, id).getTimestamp().getTime();
        // For example, sent at 10000 and stamped at 10200 passes, while stamped at 11600 (after
        // the pause) fails.
        assertTrue("time " + stamped + " is not the send time " + sent, Math.abs(stamped - sent) < 1500);
    }

    @Test
    public void messageIsStoredAfterAnUpgradeFromTheFirstDatabaseVersion() throws Exception {
        // the message store as the first version left it: no state or attachmentType column
        java.io.File path = harness.app().getDatabasePath(ChatDatabase.DB_NAME);
        // Creates the parent directories first, so that openOrCreateDatabase has somewhere to
        // write the file before the app ever opens it.
        path.getParentFile().mkdirs();
        android.database.sqlite.SQLiteDatabase old = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(path, null);
        // The primary key is the pair (id, owner), so one stanza id can be stored once for each
        // owner.
        old.execSQL("create table messages(id text, fromWhom text, dateRec long, bodytext text, isIncoming long,"
                + " fid text, fname text, ftype text, fsize long, flocation text, thumbnailLocation text, hasThumbnail long,"
                + " isDelivered long, result long, enqueueId long, owner text, mucActualSender text, isread long,"
                + " hotline_id text, hotline_flag long, hotline_student text, hotline_agent text, hotline_agent_caseId text,"
                + " systemMessage text, PRIMARY KEY (id, owner))");
        old.execSQL("create table muc_info(id text, name text, owner text, groupType long)");
        old.execSQL("create table muc_participants(row_id long, participant text, isOwner long)");
        old.execSQL("create table vcard(id text primary key, nickname text, vcardxml text)");
        // Stores 1 as the SQLite user version. Closing the file here releases it before the app
        // opens it.
        old.setVersion(1);
        old.close();

        // Sign-in comes after the old file is in place, so the app's first open of the database
        // meets the version 1 schema.
        final HKBUService service = harness.startSignedIn("alice", "alicepass");
        bob = AppHarness.otherUser("bob", "phone");
        Message message = new Message("alice@localhost", Message.Type.chat);
        message.setBody("After the update");
        final String id = message.getStanzaId();
        bob.sendStanza(message);
        // The wait is the whole check: if the stored schema could not take the new row, no row
        // with this id would appear.
        awaitStored(service, id);
    }

    /**
     * Room notices arrive as group messages with custom extensions. A TitleExtension must rename
     * the stored room, and a KickPacketExtension must drop the named member from the service's
     * room.
     */
    @Test
    public void roomNoticesChangeTheRoom() throws Exception {
        final HKBUService service = harness.startSignedIn("alice", "alicepass");
        final String roomJid = "study-group@conference.localhost";
        bob = AppHarness.otherUser("bob", "phone");
        MultiUserChat room = MultiUserChatManager.getInstanceFor(bob).getMultiUserChat(roomJid);
        room.join("bob@localhost/phone");

        Message title = room.createMessage();
        title.addExtension(new TitleExtension("Exam prep"));
        room.sendMessage(title);
        // Reads the stored room rather than the in-memory one, so the rename must have reached the
        // database. A null room counts as not yet.
        AppHarness.await("the room renamed", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ChatRoom stored = ChatDatabase.getInstance(service).getRoom(roomJid);
                return stored != null && "Exam prep".equals(stored.roomName);
            }
        });

        Message kick = room.createMessage();
        kick.addExtension(new KickPacketExtension("bob@localhost"));
        room.sendMessage(kick);
        AppHarness.await("bob removed from the room", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Success means no participant's vCard carries that Jabber id; the loop stops with
                // false at the first match.
                for (VCardContact member : service.findRoom(roomJid).participants) {
                    if (member.vcard.getJabberId().equals("bob@localhost")) {
                        return false;
                    }
                }
                return true;
            }
        });
        // Leaves the room before tearDown closes this connection.
        room.leave();
    }

    /**
     * A block notice is stored under "block" plus the blocked message's id. For
     * BlockPacketExtension("m42", ...) the row id is blockm42, not the notice's own stanza id.
     */
    @Test
    public void blockNoticeIsStoredUnderTheBlockedMessage() throws Exception {
        final HKBUService service = harness.startSignedIn("alice", "alicepass");
        bob = AppHarness.otherUser("bob", "server");
        Message notice = new Message("alice@localhost", Message.Type.chat);
        notice.setBody("Your message was blocked");
        notice.addExtension(new BlockPacketExtension("m42", "Your message was blocked"));
        bob.sendStanza(notice);
        MessageItem stored = awaitStored(service, "blockm42");
        // The attachment's class decides how the row is shown, and getDisplayText returns the
        // notice text carried in the extension.
        assertTrue(stored.attachment instanceof BlockSystemMessage);
        assertEquals("Your message was blocked", stored.attachment.getDisplayText());
    }

    /**
     * The screen sharing notice has no body. It reads back as a fixed prefix plus the state's
     * name, so Streaming gives "Screen sharing: Streaming".
     */
    @Test
    public void screenShareNoticeNamedByAnAddressReadsBackWithItsState() throws Exception {
        final HKBUService service = harness.startSignedIn("alice", "alicepass");
        bob = AppHarness.otherUser("bob", "phone");
        Message invite = new Message("alice@localhost", Message.Type.chat);
        invite.addExtension(new ScreenSharingExtension("bob@localhost", ScreenSharingStates.SharingState.Streaming));
        final String id = invite.getStanzaId();
        bob.sendStanza(invite);
        MessageItem stored = awaitStored(service, id);
        assertTrue(stored.attachment instanceof ScreenSharingMessage);
        assertEquals("Screen sharing: Streaming", stored.attachment.getDisplayText());
    }

    @Test
    public void serverLogoutCommandSignsOutToTheSignInScreen() throws Exception {
        final HKBUService service = harness.startSignedIn("alice", "alicepass");
        // The main activity is set up before the command is sent, so it exists to be finished and
        // to start the next screen.
        final org.linphone.LinphoneActivity main = org.robolectric.Robolectric.buildActivity(org.linphone.LinphoneActivity.class).setup().get();
        // the real server's own sender (stubs/start-hosts.sh)
        bob = AppHarness.otherUser("serverAck", "server");
        // Commands go out as type normal, unlike the chat-type messages in the other tests.
        Message logout = new Message("alice@localhost", Message.Type.normal);
        logout.addExtension(new CommandExtension(CommandExtension.CommandType.LOGOUT, ""));
        bob.sendStanza(logout);
        AppHarness.await("signed out", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both parts are needed: the session ending and the main activity finishing happen
                // separately.
                return !service.isLoggedIn() && main.isFinishing();
            }
        });
        // Beyond being disconnected, the service must also no longer want to be online.
        assertFalse(service.shouldBeOnline());
        assertEquals(org.linphone.setup.SetupActivity.class.getName(),
                org.robolectric.Shadows.shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void messageSentOfflineIsResentOnReconnect() throws Exception {
        final HKBUService service = harness.startSignedIn("alice", "alicepass");
        bob = AppHarness.otherUser("bob", "phone");
        // Bodies are appended in the order they arrive. A second delivery would make the text
        // "QueuedQueued" and fail the equality check, so the test also catches a duplicate resend.
        final StringBuilder received = new StringBuilder();
        bob.addAsyncStanzaListener(new org.jivesoftware.smack.StanzaListener() {
            @Override
            public void processPacket(org.jivesoftware.smack.packet.Stanza packet) {
                // Messages without a body, such as receipts, are skipped so that only text counts.
                if (((Message) packet).getBody() != null) {
                    received.append(((Message) packet).getBody());
                }
            }
        }, new org.jivesoftware.smack.filter.StanzaTypeFilter(Message.class));

        PresenceManager presence = PresenceManager.getInstance(service);
        // Takes the app offline without touching the shadow network.
        presence.stopPresence();
        Message message = new Message("bob@localhost", Message.Type.chat);
        message.setBody("Queued");
        final String id = message.getStanzaId();
        // The row is saved before sending so that there is a stored status for the checks to read.
        ChatDatabase.getInstance(service).saveMessage(new MessageItem(id, false, "bob@localhost", new Date(), "Queued"));
        presence.sendMessage(message);
        // While offline, the status code must be anything but Sent's code.
        assertFalse(ChatDatabase.getInstance(service).getMessage(id).getStatus() == MessageItem.Status.Sent.getCode());

        // Calls the reconnect handler directly instead of simulating a network change.
        presence.onNetworkConnected();
        AppHarness.await("the queued message delivered and acknowledged", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return received.toString().equals("Queued")
                        && ChatDatabase.getInstance(service).getMessage(id).getStatus() == MessageItem.Status.Sent.getCode();
            }
        });
    }
}
