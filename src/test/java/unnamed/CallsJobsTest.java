/*
 * Each test signs alice in through AppHarness and plays bob with a plain Smack connection, plus a
 * separate SIP core on localhost for the tests that need SIP. Screens are driven by clicking their
 * views and by reading the intents they start. Bob's side of the XMPP call signalling is a message
 * carrying a <call> extension. callsTo collects the ones bob receives, so a test can wait for a
 * state, and storedCallState finds the same state in alice's chat database. Every wait goes
 * through AppHarness.await. tearDown drops bob first, drains the looper, destroys the screens
 * last-opened first, and only then stops the harness.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.welsanor.hkbu.R;
import com.welsanor.hkbu.chat.xmpp.ChatWindow;
import com.welsanor.hkbu.chat.xmpp.DiagnoseActivity;
import com.welsanor.hkbu.chat.xmpp.XMPPIncomingCallActivity;
import com.welsanor.hkbu.chat.xmpp.XMPPIncomingConferenceCallActivity;
import com.welsanor.hkbu.chat.xmpp.XMPPOutgoingConferenceCallActivity;
import com.welsanor.hkbu.chat.xmpp.XMPPOutgoingCallActivity;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.HKBUService;
import org.linphone.InCallActivity;
import org.linphone.IncomingCallActivity;
import org.linphone.LinphoneActivity;
import org.linphone.ProfilePicker;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreListener;
import org.linphone.core.LinphoneProxyConfig;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The calls area's jobs (J32-J41), each through the screens the way a user reaches them. */
@RunWith(RobolectricTestRunner.class)
public class CallsJobsTest {

    /**
     * JUnit makes a new test instance for each test method, so every test gets its own harness and
     * its own service field.
     */
    private final AppHarness harness = new AppHarness();
    /**
     * Set only by the tests that use bob; tearDown checks for null before disconnecting.
     */
    private XMPPTCPConnection bob;
    /**
     * Set by bobPhone and destroyed in tearDown.
     */
    private LinphoneCore bobPhone;
    /**
     * Holds only the controllers made through open; screens built directly with Robolectric are
     * not torn down here.
     */
    private final List<ActivityController<?>> screens = new java.util.ArrayList<>();

    @After
    public void tearDown() throws Exception {
        // Bob's connection and core go first, so no new stanzas or SIP events arrive while the
        // screens and service close.
        if (bob != null) {
            bob.disconnect();
        }
        if (bobPhone != null) {
            bobPhone.destroy();
        }
        // Ten rounds of idle plus 50 ms give about half a second of background work before the
        // screens are destroyed.
        for (int i = 0; i < 10; i++) {
            // lets the screens finish the work they started in the background (message loads)
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Destroyed last-first, so a screen opened on top goes before the one below it. All of
        // them go before harness.stop ends the service.
        for (int i = screens.size() - 1; i >= 0; i--) {
            screens.get(i).pause().stop().destroy();
        }
        harness.stop();
    }

    /** Opens a screen that stays until the test ends (closed before the service stops). */
    private <T extends android.app.Activity> T open(Class<T> screen, Intent intent) {
        // setup runs create, start, postCreate, resume and visible, so the screen is live when
        // this returns.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        return controller.get();
    }

    /** Bob's phone calls alice's SIP line; the intent of the incoming-call screen it opens. */
    private Intent sipCallFromBob(HKBUService service) throws Exception {
        // Alice's app registers the SIP account alicephone. Bob's core is registered next, and the
        // test waits for alice's registration before bob invites her, so the invite reaches a
        // registered account.
        LinphoneManager.getInstance().registerAccount("alicephone", "secret", "localhost", false);
        bobPhone("bobphone");
        AppHarness.await("alice's account registered", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return LinphoneManager.isRegistered();
            }
        });
        // Bob dials alice by SIP user name alone. The returned intent is the IncomingCallActivity
        // that the application starts.
        bobPhone.invite("alicephone");
        return awaitStarted(service.getApplication(), IncomingCallActivity.class);
    }

    /** Bob's own phone engine, registered with a SIP account of its own. */
    private LinphoneCore bobPhone(String sipUser) throws Exception {
        // The listener does nothing because the tests poll call and registration state instead.
        // The core runs on the main looper, so its events happen only when the looper idles.
        bobPhone = new LinphoneCore(new LinphoneCoreListener() {
            @Override
            public void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message) {
            }

            @Override
            public void registrationState(LinphoneCore lc, LinphoneProxyConfig cfg, LinphoneCore.RegistrationState state,
                                          String message) {
            }
        }, Looper.getMainLooper());
        // For example, sipUser "bobphone" gives sip:bobphone@localhost with password secret. As
        // the default proxy config it is used for bob's outgoing invites.
        final LinphoneProxyConfig account = new LinphoneProxyConfig("sip:" + sipUser + "@localhost", "secret");
        bobPhone.addProxyConfig(account);
        bobPhone.setDefaultProxyConfig(account);
        AppHarness.await("bob's phone registered", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return account.isRegistered();
            }
        });
        return bobPhone;
    }

    /** The <call> elements a plain Smack user receives. */
    private static List<CallPacketExtension> callsTo(XMPPTCPConnection user) {
        // A CopyOnWriteArrayList is used because Smack's async listener adds from its own threads
        // while awaitState iterates on the test thread.
        final List<CallPacketExtension> calls = new CopyOnWriteArrayList<>();
        user.addAsyncStanzaListener(new StanzaListener() {
            @Override
            public void processPacket(Stanza packet) {
                // The null filter passes every stanza. Only stanzas with a "call" element in this
                // namespace are kept, and all others are ignored.
                CallPacketExtension call = packet.getExtension("call", "http://www.welsanor.com/im");
                if (call != null) {
                    calls.add(call);
                }
            }
        }, null);
        return calls;
    }

    private static void sendCall(XMPPTCPConnection from, String to, CallPacketExtension.CallState state, String content)
            throws Exception {
        // The body reads "bob " followed by the state's name, for example "bob DIALING". The
        // extension always carries AUDIO plus the given content, which is empty or a call target.
        Message message = new Message(to, Message.Type.normal);
        message.setBody("bob " + state);
        message.addExtension(new CallPacketExtension(state, CallPacketExtension.CallType.AUDIO, content));
        from.sendStanza(message);
    }

    private static void awaitState(final List<CallPacketExtension> calls, final CallPacketExtension.CallState state)
            throws Exception {
        // The states are not consumed, so a <call> received at any earlier point in the test also
        // satisfies the wait.
        AppHarness.await("a <call state=" + state + ">", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (CallPacketExtension call : calls) {
                    if (call.state == state) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /** A call of the core (null: the app's core, which the app makes when it first needs it) in the state. */
    private static LinphoneCall awaitCall(final LinphoneCore core, final LinphoneCall.State state) throws Exception {
        // A one-element array carries the result out of the anonymous Callable. When core is null,
        // LinphoneManager.getCore() is read again on every poll. Until the app makes its core this
        // gives null, the empty array is used, and polling continues.
        final LinphoneCall[] found = new LinphoneCall[1];
        AppHarness.await("a call in " + state, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                LinphoneCore lc = core != null ? core : LinphoneManager.getCore();
                for (LinphoneCall call : lc == null ? new LinphoneCall[0] : lc.getCalls()) {
                    if (call.getState() == state) {
                        found[0] = call;
                        return true;
                    }
                }
                return false;
            }
        });
        return found[0];
    }

    private static boolean storedCallState(HKBUService service, String jid, CallPacketExtension.CallState state) {
        // Scans alice's stored messages with this JID for a CallActionExtension attachment whose
        // state equals the given one, and returns false when there is none.
        for (MessageItem item : ChatDatabase.getInstance(service).getMessages(jid)) {
            if (item.attachment instanceof CallActionExtension && ((CallActionExtension) item.attachment).state == state) {
                return true;
            }
        }
        return false;
    }

    /**
     * Idles first so a prompt has time to show. If the latest dialog is showing, its positive
     * button is tapped. With no dialog showing, nothing happens, so callers may use this whether
     * or not the app asks.
     */
    private static void confirmDataPrompt() {
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        if (prompt != null && prompt.isShowing()) {
            prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The line lent for a call is given back once the call ends: the app's and the backend stand-in's. */
    private static void awaitLineGivenBack() throws Exception {
        // Three things must all hold: the app's SIP account is unregistered, the service's
        // accountLent flag is false, and the backend's sip.assigned object is missing or no longer
        // contains alice's bare JID. getJSONObject("sip") throws if that key is missing, and the
        // throw ends the wait.
        AppHarness.await("the lent line given back", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                JSONObject lent = AppHarness.backendState().getJSONObject("sip").optJSONObject("assigned");
                return !LinphoneManager.isRegistered() && !HKBUService.getInstance().accountLent
                        && (lent == null || !lent.toString().contains(HKBUService.getBareJid()));
            }
        });
    }

    private static void awaitCallLog(final HKBUService service, final String status) throws Exception {
        // The status must match exactly, for example "Outgoing" or "Incoming".
        AppHarness.await("a " + status + " call in the history", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (CallLogManager.CallLog log : CallLogManager.getInstance(service).getCallLogs()) {
                    if (status.equals(log.status)) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /** J32: the chat window's call button rings bob; his answer makes the app dial his SIP target. */
    /** Taps the chat window's call button and picks the voice call; returns the call screen it starts. */
    private static Intent callFrom(ChatWindow chat) throws Exception {
        // Accepts the data prompt if one appears. It then waits until the latest dialog is a list
        // dialog that is showing, because only that one has items. Returns null if the chat window
        // started no activity.
        chat.findViewById(R.id.callButton).performClick();
        confirmDataPrompt();
        AppHarness.await("the call options", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                        && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems() != null;
            }
        });
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        return shadowOf(chat).getNextStartedActivity();
    }

    @Test
    public void callerSideCallsFromChatWindow() throws Exception {
        // Alice's main screen is opened before bob connects and before the chat window, as when a
        // user reaches a chat from the app.
        final HKBUService service = harness.startSignedIn("alice", "alicepass");
        open(LinphoneActivity.class, null);
        bob = AppHarness.otherUser("bob", "phone");
        List<CallPacketExtension> toBob = callsTo(bob);
        // Bob's core is registered before the call, so the SIP call the app places after his
        // answer has a registered callee.
        LinphoneCore bobCore = bobPhone("bobphone");

        ChatWindow chat = open(ChatWindow.class, new Intent(service, ChatWindow.class).putExtra("other_id", "bob@localhost"));
        Intent dial = callFrom(chat);
        assertEquals(XMPPOutgoingCallActivity.class.getName(), dial.getComponent().getClassName());
        // Built outside open, so tearDown does not destroy it. The test expects the screen to
        // finish by itself once the SIP call runs.
        final XMPPOutgoingCallActivity outgoing = Robolectric.buildActivity(XMPPOutgoingCallActivity.class, dial).setup().get();

        awaitState(toBob, CallPacketExtension.CallState.DIALING);
        assertTrue(storedCallState(service, "bob@localhost", CallPacketExtension.CallState.DIALING));
        // Bob's ANSWERED reply carries the SIP target "IMCallTarget-bobphone". The app is expected
        // to dial that target, which shows on bob's core as IncomingReceived.
        sendCall(bob, "alice@localhost", CallPacketExtension.CallState.ANSWERED, "IMCallTarget-bobphone");

        LinphoneCall ringing = awaitCall(bobCore, LinphoneCall.State.IncomingReceived);
        bobCore.acceptCall(ringing);
        awaitCall(bobCore, LinphoneCall.State.StreamsRunning);
        // Waits until both cores stream before checking that the dialling screen closed.
        LinphoneCall talking = awaitCall(null, LinphoneCall.State.StreamsRunning);
        assertTrue(outgoing.isFinishing());
        // The prefix is stripped, so the check passes whether the remote user name is
        // "IMCallTarget-bobphone" or "bobphone".
        assertEquals("bobphone", talking.getRemoteAddress().getUserName().replace("IMCallTarget-", ""));

        // Bob hangs up. The call should then reach alice's history as an Outgoing entry.
        bobCore.terminateCall(ringing);
        awaitCallLog(service, "Outgoing");
    }

    /** J33: bob's <call> opens the incoming call screen; answering sends the SIP number (a lent one) bob dials. */
    @Test
    public void calleeSideAnswersIncomingCall() throws Exception {
        final HKBUService service = harness.startSignedIn("alice", "alicepass");
        open(LinphoneActivity.class, null);
        bob = AppHarness.otherUser("bob", "phone");
        final List<CallPacketExtension> toBob = callsTo(bob);
        LinphoneCore bobCore = bobPhone("bobphone");

        // A DIALING <call> with empty content is what rings alice.
        sendCall(bob, "alice@localhost", CallPacketExtension.CallState.DIALING, "");
        final Intent[] ring = new Intent[1];
        AppHarness.await("the incoming call screen", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // getNextStartedActivity removes each intent it returns. Intents for other screens
                // are dropped and polling continues.
                ring[0] = shadowOf(service.getApplication()).getNextStartedActivity();
                return ring[0] != null && XMPPIncomingCallActivity.class.getName().equals(ring[0].getComponent().getClassName());
            }
        });
        final XMPPIncomingCallActivity incoming = Robolectric.buildActivity(XMPPIncomingCallActivity.class, ring[0]).setup().get();
        incoming.findViewById(R.id.answerButton).performClick();
        confirmDataPrompt();

        awaitState(toBob, CallPacketExtension.CallState.ANSWERED);
        String target = null;
        // If bob received several ANSWERED calls, the content of the last one is kept.
        for (CallPacketExtension call : toBob) {
            if (call.state == CallPacketExtension.CallState.ANSWERED) {
                target = call.content;
            }
        }
        assertNotNull(target);
        // The number alice sends must be the SIP user name the app holds in
        // SetupActivity.sipUsername.
        assertEquals(org.linphone.setup.SetupActivity.sipUsername, target);
        assertTrue(storedCallState(service, "bob@localhost", CallPacketExtension.CallState.ANSWERED));

        bobCore.invite(target);
        awaitCall(bobCore, LinphoneCall.State.StreamsRunning);
        LinphoneCall talking = awaitCall(null, LinphoneCall.State.StreamsRunning);
        assertTrue(incoming.isFinishing());
        // Keeps the call streaming for over a second before alice hangs up.
        Thread.sleep(1100);
        LinphoneManager.getCore().terminateCall(talking);
        awaitCallLog(service, "Incoming");
    }

    /** J33: a ringing tone chosen in the settings that is gone since rings with the default tone instead. */
    @Test
    public void incomingCallRingsDefaultToneWhenStoredToneIsGone() throws Exception {
        final HKBUService service = harness.startSignedIn("alice", "alicepass");
        open(LinphoneActivity.class, null);
        // This URI has no media behind it. addException makes setting it as a player's source
        // throw an IOException.
        Uri removed = Uri.parse("content://media/internal/audio/media/4711");
        ShadowMediaPlayer.addException(DataSource.toDataSource(service, removed), new IOException("No such file"));
        // commit writes synchronously, so the setting is stored before the call arrives.
        android.preference.PreferenceManager.getDefaultSharedPreferences(service).edit()
                .putString(service.getString(R.string.settings_ringing_tone), removed.toString()).commit();
        AudioManager audio = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
        // The ring stream is set to its maximum volume, so a zero volume cannot be why no tone
        // plays.
        audio.setStreamVolume(AudioManager.STREAM_RING, audio.getStreamMaxVolume(AudioManager.STREAM_RING), 0);
        final List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
        // Records the shadow of every MediaPlayer created from this point on, including the one
        // that rings.
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                players.add(shadow);
            }
        });
        bob = AppHarness.otherUser("bob", "phone");

        sendCall(bob, "alice@localhost", CallPacketExtension.CallState.DIALING, "");
        open(XMPPIncomingCallActivity.class, awaitStarted(service.getApplication(), XMPPIncomingCallActivity.class));
        boolean ringing = false;
        // Passes if any player was started on the default ringtone, whose media info startService
        // registered. A player that failed on the removed tone does not count.
        for (ShadowMediaPlayer player : players) {
            ringing |= player.getState() == ShadowMediaPlayer.State.STARTED && DataSource.toDataSource(service,
                    Settings.System.DEFAULT_RINGTONE_URI).equals(player.getDataSource());
        }
        assertTrue(ringing);
    }

    private static final String ROOM = "study-group@conference.localhost";

    /** Bob in the study group, with the nick the app gives occupants (the full JID). */
    private MultiUserChat bobInRoom() throws Exception {
        // Joins with the full JID as nick, for example bob@localhost/phone. join blocks until the
        // room answers.
        MultiUserChat room = MultiUserChatManager.getInstanceFor(bob).getMultiUserChat(ROOM);
        room.join(bob.getUser());
        return room;
    }

    /**
     * Checks only activities started from the given context. Non-matching intents are consumed and
     * skipped. Once a match is found, the later polls keep returning true.
     */
    private static Intent awaitStarted(final android.content.ContextWrapper from, final Class<?> screen) throws Exception {
        final Intent[] started = new Intent[1];
        AppHarness.await(screen.getSimpleName() + " started", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Intent next = shadowOf(from).getNextStartedActivity();
                if (next != null && screen.getName().equals(next.getComponent().getClassName())) {
                    started[0] = next;
                }
                return started[0] != null;
            }
        });
        return started[0];
    }

    /** J34: the group chat's call button dials the room's bridge and invites the members; a cancelled one places nothing. */
    @Test
    public void conferenceInitiatorInvitesRoom() throws Exception {
        final HKBUService service = harness.startSignedIn("alice", "alicepass");
        open(LinphoneActivity.class, null);
        bob = AppHarness.otherUser("bob", "phone");
        List<CallPacketExtension> toBob = callsTo(bob);
        bobInRoom();
        // Waits until the service has joined the room, so messages in the room reach alice.
        AppHarness.await("alice in the room", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ChatRoom room = service.findRoom(ROOM);
                return room != null && room.chat != null && room.chat.isJoined();
            }
        });

        ChatWindow chat = open(ChatWindow.class, new Intent(service, ChatWindow.class)
                .putExtra("other_id", ROOM).putExtra("isMUC", true));
        Intent dial = callFrom(chat);
        assertEquals(XMPPOutgoingConferenceCallActivity.class.getName(), dial.getComponent().getClassName());
        // Registration states from the app's SIP account are collected on listener threads, hence
        // the copy-on-write list. The listener is added before the first conference screen, so the
        // lent line's RegistrationOk is not missed.
        final List<LinphoneCore.RegistrationState> line = new CopyOnWriteArrayList<>();
        LinphoneManager.addListener(new CallStateListenerHolder.RegistrationListener() {
            @Override
            public void onRegistrationStateChanged(LinphoneCore.RegistrationState state) {
                line.add(state);
            }
        });
        // This first screen is only created, not resumed, and then rejected. The test expects a
        // line to be lent and given back with no call placed.
        Robolectric.buildActivity(XMPPOutgoingConferenceCallActivity.class, dial).create().get()
                .findViewById(R.id.rejectCall).performClick();
        AppHarness.await("the line lent for the cancelled call", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return line.contains(LinphoneCore.RegistrationState.RegistrationOk);
            }
        });
        awaitLineGivenBack();
        assertEquals(0, LinphoneManager.getCore().getCallsNb());
        // A second screen from the same intent is fully set up, and this one places the call and
        // invites the room.
        final XMPPOutgoingConferenceCallActivity outgoing =
                Robolectric.buildActivity(XMPPOutgoingConferenceCallActivity.class, dial).setup().get();

        awaitState(toBob, CallPacketExtension.CallState.INITIATING);
        LinphoneCall bridge = awaitCall(null, LinphoneCall.State.StreamsRunning);
        // The bridge's SIP user name is built from the room's local part, "study-group".
        assertEquals("IMConference-study-group", bridge.getRemoteAddress().getUserName());
        assertTrue(outgoing.isFinishing());
        assertTrue(storedCallState(service, ROOM, CallPacketExtension.CallState.INITIATING));
        LinphoneManager.getCore().terminateCall(bridge);
        awaitCallLog(service, "Outgoing");
    }

    /** Bob calls the study group once alice is in it; the intent of the ringing screen it opens. */
    private Intent conferenceCallFromBob(final HKBUService service) throws Exception {
        // Bob joins first. The INITIATING <call> is sent only after alice's service has joined, so
        // she receives the message in the room.
        MultiUserChat room = bobInRoom();
        AppHarness.await("alice in the room", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ChatRoom joined = service.findRoom(ROOM);
                return joined != null && joined.chat != null && joined.chat.isJoined();
            }
        });

        // createMessage addresses the room, so the extension goes to every occupant.
        Message invite = room.createMessage();
        invite.setBody("Incoming Call from Bob Lee");
        invite.addExtension(new CallPacketExtension(CallPacketExtension.CallState.INITIATING,
                CallPacketExtension.CallType.AUDIO, ""));
        room.sendMessage(invite);
        return awaitStarted(service.getApplication(), XMPPIncomingConferenceCallActivity.class);
    }

    /** J35: bob's conference call opens the invitee screen; joining dials the bridge and tells the room. */
    @Test
    public void conferenceInviteeJoins() throws Exception {
        final HKBUService service = harness.startSignedIn("alice", "alicepass");
        open(LinphoneActivity.class, null);
        bob = AppHarness.otherUser("bob", "phone");
        List<CallPacketExtension> toBob = callsTo(bob);
        Intent ring = conferenceCallFromBob(service);
        // The ringing screen's intent names the room and, as asserted below, the caller's bare
        // JID.
        assertEquals(ROOM, ring.getStringExtra("room"));
        final XMPPIncomingConferenceCallActivity incoming =
                Robolectric.buildActivity(XMPPIncomingConferenceCallActivity.class, ring).setup().get();
        assertEquals("bob@localhost", ring.getStringExtra("caller"));
        incoming.findViewById(R.id.answerButton).performClick();

        // Joining is expected to tell the room CONFERENCING and to dial the same bridge as the
        // initiator.
        awaitState(toBob, CallPacketExtension.CallState.CONFERENCING);
        LinphoneCall bridge = awaitCall(null, LinphoneCall.State.StreamsRunning);
        assertEquals("IMConference-study-group", bridge.getRemoteAddress().getUserName());
        assertTrue(incoming.isFinishing());
        assertTrue(storedCallState(service, ROOM, CallPacketExtension.CallState.CONFERENCING));
        LinphoneManager.getCore().terminateCall(bridge);
    }

    /** J35: declining bob's conference call tells the room and keeps it as declined in the group's history. */
    @Test
    public void conferenceInviteeDeclines() throws Exception {
        final HKBUService service = harness.startSignedIn("alice", "alicepass");
        open(LinphoneActivity.class, null);
        bob = AppHarness.otherUser("bob", "phone");
        List<CallPacketExtension> toBob = callsTo(bob);
        XMPPIncomingConferenceCallActivity incoming = open(XMPPIncomingConferenceCallActivity.class,
                conferenceCallFromBob(service));
        // Declining should finish the screen at once, send LEAVING to the room, and store LEAVING
        // but never ANSWERED.
        incoming.findViewById(R.id.declineButton).performClick();

        assertTrue(incoming.isFinishing());
        awaitState(toBob, CallPacketExtension.CallState.LEAVING);
        assertTrue(storedCallState(service, ROOM, CallPacketExtension.CallState.LEAVING));
        assertTrue(!storedCallState(service, ROOM, CallPacketExtension.CallState.ANSWERED));
    }

    /**
     * J36: a push call opens the incoming-call screen; answering it with no line held dials ANS-<call> on a lent
     * line; a SIP call then opens the screen again, and the ringing notification's Reject action ends it.
     */
    @Test
    public void pushIncomingCallScreenAndRejectButton() throws Exception {
        final HKBUService service = harness.startSignedIn("alice", "alicepass");
        // The push bundle gives the action, caller number and name, and the call value, which
        // shows up below as "ANS-4711".
        Bundle push = new Bundle();
        push.putString("action", "call");
        push.putString("caller_number", "34110002");
        push.putString("caller_name", "Bob Lee");
        push.putString("call", "4711");
        // onStartCommand is called directly, with startId 2, after the harness's first start used
        // 1.
        service.onStartCommand(new Intent(service, HKBUService.class).putExtra(HKBUService.PUSH_BUNDLE, push), 0, 2);
        Intent main = awaitStarted(service.getApplication(), LinphoneActivity.class);
        LinphoneActivity activity = open(LinphoneActivity.class, main);
        // The main screen, once opened from the push, starts the incoming-call screen itself.
        Intent ring = shadowOf(activity).getNextStartedActivity();
        assertEquals(IncomingCallActivity.class.getName(), ring.getComponent().getClassName());
        ActivityController<IncomingCallActivity> shown = Robolectric.buildActivity(IncomingCallActivity.class, ring).setup();
        IncomingCallActivity screen = shown.get();
        assertEquals("Bob Lee", ((TextView) screen.findViewById(R.id.incoming_caller_name)).getText().toString());
        screen.findViewById(R.id.answerButton).performClick();
        confirmDataPrompt();
        assertTrue(screen.isFinishing());
        // This screen is destroyed right away because it is not in the screens list.
        shown.pause().stop().destroy();
        assertTrue(!activity.isPushCallActive());
        LinphoneCall answered = awaitCall(null, LinphoneCall.State.StreamsRunning);
        // The answered push call dials the push's call value with the prefix "ANS-".
        assertEquals("ANS-4711", answered.getRemoteAddress().getUserName());
        LinphoneManager.getCore().terminateCall(answered);
        // The lent line must be given back before bob's SIP call, which needs alice's own
        // registration.
        awaitLineGivenBack();

        Intent sipRing = sipCallFromBob(service);
        assertNotNull(sipRing);
        LinphoneCall ringing = awaitCall(null, LinphoneCall.State.IncomingReceived);
        ShadowNotificationManager notifications = shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE));
        // Sends the first action's PendingIntent on the first notification, which is the ringing
        // notification's Reject.
        notifications.getAllNotifications().get(0).actions[0].actionIntent.send();
        AppHarness.await("the ring ended on both sides", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return LinphoneManager.getCore().getCallsNb() == 0 && bobPhone.getCallsNb() == 0;
            }
        });
        // The ringing call object reaches CallReleased and the ringing notification is gone.
        assertEquals(LinphoneCall.State.CallReleased, ringing.getState());
        assertEquals(0, notifications.size());
    }

    /**
     * J36: a SIP call from a phone that sends no display name shows the caller's number; a volume key
     * leaves the call ringing, Back declines it.
     */
    @Test
    public void sipIncomingCallScreenNamesCallerAndTakesKeys() throws Exception {
        final HKBUService service = harness.startSignedIn("alice", "alicepass");
        open(LinphoneActivity.class, null);
        Intent ring = sipCallFromBob(service);
        LinphoneCall ringing = awaitCall(null, LinphoneCall.State.IncomingReceived);
        // Added to screens so tearDown destroys it if Back does not.
        ActivityController<IncomingCallActivity> shown = Robolectric.buildActivity(IncomingCallActivity.class, ring).setup();
        screens.add(shown);
        IncomingCallActivity screen = shown.get();
        // Bob's core sets no display name, so the screen shows his SIP user name.
        assertEquals("bobphone", ((TextView) screen.findViewById(R.id.incoming_caller_name)).getText().toString());

        // A full volume-down press and release, followed by an idle, must leave the screen open
        // and the call ringing.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!screen.isFinishing());
        assertEquals(LinphoneCall.State.IncomingReceived, ringing.getState());

        // A single Back key-down is enough to finish the screen and decline the call.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(screen.isFinishing());
        AppHarness.await("the ring ended on both sides", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return LinphoneManager.getCore().getCallsNb() == 0 && bobPhone.getCallsNb() == 0;
            }
        });
    }

    /** J37: an answered SIP call shows the in-call screen; speaker, headset and hang-up act on the call. */
    @Test
    public void inCallScreenControlsCall() throws Exception {
        final HKBUService service = harness.startSignedIn("alice", "alicepass");
        LinphoneActivity activity = open(LinphoneActivity.class, null);
        Intent ring = sipCallFromBob(service);
        ActivityController<IncomingCallActivity> shown = Robolectric.buildActivity(IncomingCallActivity.class, ring).setup();
        shown.get().findViewById(R.id.answerButton).performClick();
        confirmDataPrompt();
        assertTrue(shown.get().isFinishing());
        // The answered screen is destroyed here; the in-call screen is started from the main
        // activity instead.
        shown.pause().stop().destroy();
        Intent inCall = awaitStarted(activity, InCallActivity.class);
        awaitCall(null, LinphoneCall.State.StreamsRunning);
        ActivityController<InCallActivity> callScreen = Robolectric.buildActivity(InCallActivity.class, inCall).setup();
        InCallActivity call = callScreen.get();
        String status = ((TextView) call.findViewById(R.id.incallStatus)).getText().toString();
        // The status text ends with the call state's name.
        assertTrue(status, status.endsWith("StreamsRunning"));

        // The icon pass that waits for the next resume ends when the screen pauses, and a new one runs on resume.
        final AudioCallFragment audio = (AudioCallFragment) call.getSupportFragmentManager().findFragmentById(R.id.incallFragmentContainer);
        // The task present at setup is remembered. The wait is for a different task, the one
        // waiting for the next resume.
        final android.os.AsyncTask<?, ?, ?> first = audio.graphicChangerTask;
        AppHarness.await("the icon pass waiting for the next resume", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return audio.graphicChangerTask != null && audio.graphicChangerTask != first;
            }
        });
        final android.os.AsyncTask<?, ?, ?> waiting = audio.graphicChangerTask;
        // Pausing must end the waiting task (FINISHED), and resuming must start another one.
        callScreen.pause();
        AppHarness.await("the waiting icon pass ended", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return waiting.getStatus() == android.os.AsyncTask.Status.FINISHED;
            }
        });
        callScreen.resume();
        assertTrue(audio.graphicChangerTask != null && audio.graphicChangerTask != waiting);

        // Speaker is turned on. A headset plug with state 1 turns it off, and an unplug with state
        // 0 turns it back on. Each broadcast is handled on the following idle.
        call.findViewById(R.id.incallSpeaker).performClick();
        assertTrue(LinphoneManager.getCore().isSpeakerEnabled());
        service.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!LinphoneManager.getCore().isSpeakerEnabled());
        service.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(LinphoneManager.getCore().isSpeakerEnabled());

        Thread.sleep(1100);
        call.findViewById(R.id.incallHangUp).performClick();
        AppHarness.await("the call ended on both sides", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return LinphoneManager.getCore().getCallsNb() == 0 && bobPhone.getCallsNb() == 0;
            }
        });
        awaitCallLog(service, "Incoming");
    }

    /** J38: the history (main menu) lists the calls; a row's detail shows the call and dials back on a lent line. */
    @Test
    public void callHistoryDetailShowsAndDialsBack() throws Exception {
        HKBUService service = harness.startSignedIn("alice", "alicepass");
        LinphoneActivity activity = open(LinphoneActivity.class, null);
        LinphoneCore bobCore = bobPhone("bobphone");
        // A call of 42 seconds is saved. The detail view below shows it as "00:42".
        CallLogManager.CallLog call = new CallLogManager.CallLog();
        call.sipUri = "sip:bobphone@localhost";
        call.displayName = "Bob Lee";
        call.status = "Incoming";
        call.duration = 42;
        call.date = System.currentTimeMillis();
        CallLogManager.getInstance(service).save(call);
        shadowOf(activity).clickMenuItem(R.id.menu_history);
        shadowOf(Looper.getMainLooper()).idle();
        // After the history menu click, currentFragment is a ListFragment whose first row starts
        // with "Bob Lee - Incoming - ".
        ListView history = ((android.support.v4.app.ListFragment) activity.currentFragment).getListView();
        assertTrue(history.getAdapter().getItem(0).toString().startsWith("Bob Lee - Incoming - "));
        history.performItemClick(history.getAdapter().getView(0, null, history), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        android.view.View detail = activity.currentFragment.getView();
        assertEquals("Bob Lee", ((TextView) detail.findViewById(R.id.contactName)).getText().toString());
        assertEquals("Incoming Call", ((TextView) detail.findViewById(R.id.callDirection)).getText().toString());
        // The address shows only the user part of sip:bobphone@localhost.
        assertEquals("bobphone", ((TextView) detail.findViewById(R.id.contactAddress)).getText().toString());
        assertEquals("00:42", ((TextView) detail.findViewById(R.id.time)).getText().toString());

        detail.findViewById(R.id.dialBack).performClick();
        LinphoneCall ringing = awaitCall(bobCore, LinphoneCall.State.IncomingReceived);
        // The outgoing call from dial-back carries the saved display name.
        assertEquals("Bob Lee", awaitCall(null, LinphoneCall.State.OutgoingRinging)
                .getRemoteAddress().getDisplayName());
        // Bob ends the ring, and the line lent for dial-back must be given back.
        bobCore.terminateCall(ringing);
        awaitLineGivenBack();
    }

    /** The names the contacts list shows, in its order, once it lists the phonebook (fetched if asked). */
    private static String contactNames(final LinphoneActivity main) throws Exception {
        final ListView[] list = new ListView[1];
        AppHarness.await("the phonebook listed", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A showing dialog is accepted on each poll, so a prompt to fetch the phonebook
                // does not block the list.
                AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
                if (prompt != null && prompt.isShowing()) {
                    prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                }
                list[0] = main.currentFragment.getView() == null ? null : (ListView) main.currentFragment.getView().findViewById(R.id.contactsList);
                // Waits for at least four rows, the number the name-order checks need.
                return list[0] != null && list[0].getAdapter() != null && list[0].getAdapter().getCount() >= 4;
            }
        });
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list[0].getAdapter().getCount(); i++) {
            // Keeps the text before the first " - " in each row and ends every name with a comma.
            // The result looks like "Alice Chan,Bob Lee,…," so contains checks four names in a
            // row.
            names.append(((TextView) list[0].getAdapter().getView(i, null, list[0]).findViewById(R.id.name))
                    .getText().toString().split(" - ")[0]).append(',');
        }
        return names.toString();
    }

    /** J39: the stored name order holds from the start; the option, from the contacts menu, changes it. */
    @Test
    public void contactNameOrderOption() throws Exception {
        HKBUService service = harness.startSignedIn("alice", "alicepass");
        // Stored as "1" before the main screen opens. The expected order Chan, Ho, Lee, Wong is by
        // last name.
        android.preference.PreferenceManager.getDefaultSharedPreferences(service).edit()
                .putString("pref_contacts_order_by", "1").commit();
        LinphoneActivity activity = open(LinphoneActivity.class, null);
        shadowOf(activity).clickMenuItem(R.id.menu_contacts);
        String names = contactNames(activity);
        assertTrue(names, names.contains("Alice Chan,Dave Ho,Bob Lee,Carol Wong,"));

        shadowOf(activity).clickMenuItem(R.id.menu_contact_options);
        shadowOf(Looper.getMainLooper()).idle();
        // The first-name-first button stores "0", after which the list runs Alice, Bob, Carol,
        // Dave.
        activity.currentFragment.getView().findViewById(R.id.firstNameFirstButton).performClick();
        assertEquals("0", android.preference.PreferenceManager.getDefaultSharedPreferences(service)
                .getString("pref_contacts_order_by", null));
        shadowOf(activity).clickMenuItem(R.id.menu_contacts);
        names = contactNames(activity);
        assertTrue(names, names.contains("Alice Chan,Bob Lee,Carol Wong,Dave Ho,"));
    }

    /**
     * J40: diagnose, from the settings list, checks messaging and a test call and sends its report; back on the
     * main screen, an answered call opens the in-call screen.
     */
    @Test
    public void diagnoseRunsChecksAndSendsReport() throws Exception {
        harness.startSignedIn("alice", "alicepass");
        LinphoneActivity activity = open(LinphoneActivity.class, null);
        shadowOf(activity).clickMenuItem(R.id.menu_settings);
        shadowOf(Looper.getMainLooper()).idle();
        ListView settings = (ListView) activity.currentFragment.getView().findViewById(R.id.settingsListView);
        // Picks the second-to-last row; for example, with 10 rows this is row 8.
        int row = settings.getAdapter().getCount() - 2;
        settings.performItemClick(settings.getAdapter().getView(row, null, settings), row, row);
        // screens.get(0) is the main screen's controller, paused as it would be under the diagnose
        // screen.
        screens.get(0).pause();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(DiagnoseActivity.class.getName(), open.getComponent().getClassName());
        final DiagnoseActivity diagnose = open(DiagnoseActivity.class, open);
        diagnose.findViewById(R.id.btnDiagnose).performClick();
        // Uses its own 60 s loop with 10 ms sleeps instead of await, which gives up after 20 s.
        long end = System.currentTimeMillis() + 60000;
        while (!diagnose.isFinishing() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The diagnose log is passed as the failure message, so a failed check shows what diagnose
        // reported.
        String log = ((TextView) diagnose.findViewById(R.id.tvDiagnose)).getText().toString();
        assertTrue(log, diagnose.isFinishing());
        assertEquals("Diagnosis successfully sent! Thank you.", ShadowToast.getTextOfLatestToast());
        assertTrue(log, log.contains("Messaging server connected") && log.contains("Connection authenticated"));
        assertTrue(log, log.contains("Registered") && log.contains("call audio stats updated")
                && log.contains("Diagnose finished"));
        assertTrue(log, !log.contains("Exception"));

        screens.get(0).resume();
        // After the main screen resumes, a call placed from it must open the in-call screen and
        // stream.
        activity.callAddress("Diagnosis-Call", null, null);
        awaitStarted(activity, InCallActivity.class);
        LinphoneManager.getCore().terminateCall(awaitCall(null, LinphoneCall.State.StreamsRunning));
    }

    /** J41: the profile picker toggles its edit mode and closes on cancel. */
    @Test
    public void profilePickerEditAndCancel() throws Exception {
        // No service is started; the picker runs on its own.
        ProfilePicker picker = Robolectric.buildActivity(ProfilePicker.class).setup().get();
        Button edit = (Button) picker.findViewById(R.id.deleteStart);
        edit.performClick();
        assertEquals(picker.getString(R.string.done), edit.getText().toString());
        edit.performClick();
        assertEquals(picker.getString(R.string.edit), edit.getText().toString());
        picker.findViewById(R.id.cancel).performClick();
        assertTrue(picker.isFinishing());
    }

    /** J32/J33 refusals: declining answers REJECTED, cancelling sends CANCELED, a REJECTED reply closes the dialling screen. */
    @Test
    public void declineCancelAndRejectedReply() throws Exception {
        final HKBUService service = harness.startSignedIn("alice", "alicepass");
        open(LinphoneActivity.class, null);
        bob = AppHarness.otherUser("bob", "phone");
        List<CallPacketExtension> toBob = callsTo(bob);

        sendCall(bob, "alice@localhost", CallPacketExtension.CallState.DIALING, "");
        Intent ring = awaitStarted(service.getApplication(), XMPPIncomingCallActivity.class);
        XMPPIncomingCallActivity incoming = Robolectric.buildActivity(XMPPIncomingCallActivity.class, ring).setup().get();
        incoming.findViewById(R.id.declineButton).performClick();
        assertTrue(incoming.isFinishing());
        awaitState(toBob, CallPacketExtension.CallState.REJECTED);
        assertTrue(storedCallState(service, "bob@localhost", CallPacketExtension.CallState.REJECTED));

        // The dialling screen is built directly from an intent with a caller and ctype 1, instead
        // of from a chat window.
        Intent dial = new Intent(service, XMPPOutgoingCallActivity.class).putExtra("caller", "bob@localhost").putExtra("ctype", 1);
        XMPPOutgoingCallActivity outgoing = Robolectric.buildActivity(XMPPOutgoingCallActivity.class, dial).setup().get();
        outgoing.findViewById(R.id.cancelButton).performClick();
        assertTrue(outgoing.isFinishing());
        awaitState(toBob, CallPacketExtension.CallState.CANCELED);
        assertTrue(storedCallState(service, "bob@localhost", CallPacketExtension.CallState.CANCELED));

        // The same intent opens a third screen, and bob's REJECTED reply alone must close it.
        final XMPPOutgoingCallActivity refused = Robolectric.buildActivity(XMPPOutgoingCallActivity.class, dial).setup().get();
        sendCall(bob, "alice@localhost", CallPacketExtension.CallState.REJECTED, "");
        AppHarness.await("the dialling screen closed", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return refused.isFinishing();
            }
        });
        // The app may never have made its core in this test; a null core counts as zero calls.
        assertEquals(0, LinphoneManager.getCore() == null ? 0 : LinphoneManager.getCore().getCallsNb());
    }
}
