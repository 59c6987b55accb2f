/*
 * Tests the IT helpdesk hotline from both sides against a local chat server and the backend's HTTP
 * API. In each test, one account runs inside the app through AppHarness and Robolectric, and a
 * second plain Smack connection in `other` plays the peer. The peer sends hotline messages by hand
 * and collects the ones it receives. Tests act through the app's screens and wait for effects in
 * three places: the peer's received extensions, the app's ChatDatabase and the backend's saved
 * state. Each test removes the student's case in `finally`, so the next test starts with no open
 * case for that student.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.welsanor.hkbu.R;
import com.welsanor.hkbu.chat.xmpp.ChatWindow;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.LinphoneActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The hotline (J30 student, J31 agent) against Prosody and the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HotlineJobsTest {

    /**
     * The hotline's JID. `has` requires it as the agentId of every matched extension, and
     * `backend` sends it as hotline_id with every call.
     */
    private static final String HOTLINE = "helpdesk@localhost";

    /**
     * Runs the app-side account for one test; `tearDown` stops it.
     */
    private final AppHarness harness = new AppHarness();
    /**
     * The peer's connection; it stays null when a test fails before connecting the second user,
     * which is why `tearDown` checks it.
     */
    private XMPPTCPConnection other;

    @After
    public void tearDown() throws Exception {
        // The peer disconnects before the harness stops, so no stanzas reach the app while it
        // shuts down.
        if (other != null) {
            other.disconnect();
        }
        harness.stop();
    }

    /** The hotline extensions that reach this connection. */
    private static List<HotlineExtension> hotlineMessages(XMPPTCPConnection connection) {
        // A copy-on-write list, because Smack's async listener adds on its own thread while
        // `AppHarness.await` iterates from the test thread.
        final List<HotlineExtension> received = new CopyOnWriteArrayList<>();
        connection.addAsyncStanzaListener(new StanzaListener() {
            @Override
            public void processPacket(Stanza packet) {
                // The extension is found by element name and namespace; the instanceof check drops
                // messages that carry none or one not parsed into HotlineExtension.
                Object ext = packet.getExtension("hotline", "http://www.welsanor.com/im");
                if (ext instanceof HotlineExtension) {
                    received.add((HotlineExtension) ext);
                }
            }
        }, new StanzaTypeFilter(Message.class));
        // The returned list is live and keeps filling after this returns, since the listener is
        // never removed from the connection.
        return received;
    }

    /**
     * Builds a poll condition that matches any received extension with this flag and the hotline
     * as agentId; a null body matches any body, so `has(atStudent, 1, null)` is true on the first
     * accept whatever it says.
     */
    private static Callable<Boolean> has(final List<HotlineExtension> received, final int flag, final String body) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (HotlineExtension e : received) {
                    if (e.flag == flag && HOTLINE.equals(e.agentId) && (body == null || body.equals(e.body))) {
                        return true;
                    }
                }
                return false;
            }
        };
    }

    /** Taps the chat list row with this name and returns the screen it switched to. */
    private static Object tapShortcut(LinphoneActivity activity, int name) throws Exception {
        // Rows come from MainScreenTest.rows as "name | middle | trailing"; a shortcut row has the
        // last two columns empty.
        List<String> rows = MainScreenTest.rows((ListView) activity.currentFragment.getView().findViewById(R.id.chatsList));
        int position = rows.indexOf(activity.getString(name) + " |  | ");
        // On failure the message lists every row shown, so a renamed shortcut is easy to spot.
        assertTrue(rows.toString(), position >= 0);
        ((ChatListFragment) activity.currentFragment).onItemClick(null, null, position, 0);
        // Runs pending main-thread work so the fragment switch has happened before currentFragment
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.currentFragment;
    }

    /** Bob's way from the launcher into the hotline chat. */
    private ChatWindow openHotline() throws Exception {
        LinphoneActivity activity = Robolectric.buildActivity(LinphoneActivity.class).setup().get();
        HotlineStudentListFragment list = (HotlineStudentListFragment) tapShortcut(activity, R.string.hotline_student);
        // The student's hotline list must hold exactly one entry, which row 0 below then opens.
        assertEquals("[IT Helpdesk | Questions about campus IT | ]",
                MainScreenTest.rows((ListView) list.getView().findViewById(R.id.chatsList)).toString());
        // The click starts ChatWindow by intent; the shadow keeps that intent so the next line can
        // build the window from it.
        list.onItemClick(null, null, 0, 0);
        return Robolectric.buildActivity(ChatWindow.class, shadowOf(activity).getNextStartedActivity()).setup().get();
    }

    /**
     * The window shows one of two inputs; the text goes into whichever is visible, then the send
     * button is clicked.
     */
    private static void send(ChatWindow window, String text) {
        EditText input = (EditText) window.findViewById(R.id.sendText);
        if (input.getVisibility() != View.VISIBLE) {
            input = (EditText) window.findViewById(R.id.sendTextPlain);
        }
        input.setText(text);
        window.findViewById(R.id.send).performClick();
    }

    @Test
    public void studentFirstMessageOpensCaseAtAgent() throws Exception {
        harness.startSignedIn("bob", "bobpass");
        other = AppHarness.otherUser("alice", "desk");
        List<HotlineExtension> atAgent = hotlineMessages(other);
        ChatWindow window = openHotline();
        send(window, "My password expired");
        try {
            // A student's first message reaches the agent with flag 0.
            AppHarness.await("the message at the agent", has(atAgent, 0, "My password expired"));
            // The app opens the case at the backend on its own, after the message, so the test
            // polls instead of checking once.
            AppHarness.await("the case opened by the app", new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    return caseAtBackend("bob") != null;
                }
            });
            assertEquals(0, caseAtBackend("bob").getInt("status"));
        } finally {
            // Runs even after a failed assertion; the reply is ignored because there may be no
            // case left to remove.
            backend("alice", "removeHotlineCase", "student_ssoid", "bob");
        }
    }

    /** After an accept the student writes to that agent within the case; after a close, a new case opens. */
    @Test
    public void studentFollowsTheCaseStateTheAgentSends() throws Exception {
        // The database belongs to the signed-in app, so the test can watch the hotline state the
        // app stores on incoming messages.
        final ChatDatabase db = ChatDatabase.getInstance(harness.startSignedIn("bob", "bobpass"));
        other = AppHarness.otherUser("alice", "desk");
        List<HotlineExtension> atAgent = hotlineMessages(other);
        ChatWindow window = openHotline();
        send(window, "Wifi is down");
        try {
            AppHarness.await("the case at the agent", has(atAgent, 0, "Wifi is down"));
            // Keeps the id of the first case so it can be compared with the case opened after the
            // close.
            int firstCase = backend("bob", "createHotlineCase", "student_ssoid", "bob").getJSONObject("case").getInt("case_id");
            // The agent takes the case at the backend before announcing the accept, in the same
            // order as the agent app.
            assertTrue(backend("alice", "updateHotlineCase", "student_ssoid", "bob", "agent_ssoid", "alice").getBoolean("success"));
            agentSends(new HotlineExtension(HOTLINE, "bob@localhost", 1));
            AppHarness.await("the accept at the student", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    // After the accept, the app records the accepting agent's JID as the hotline's
                    // sender.
                    return "alice@localhost".equals(db.getHotlineSender(HOTLINE));
                }
            });

            send(window, "Thanks");
            // Within an accepted case, the student's message carries flag 2.
            AppHarness.await("the message straight to the agent", has(atAgent, 2, "Thanks"));

            // The case is removed at the backend before the close with flag 3 is sent, again in
            // the agent app's order.
            assertTrue(backend("alice", "removeHotlineCase", "student_ssoid", "bob").getBoolean("success"));
            agentSends(new HotlineExtension(HOTLINE, "bob@localhost", 3));
            AppHarness.await("the close at the student", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    // The close returns the stored flag to 0, so the next message starts a case
                    // again.
                    return db.getHotlineFlag(HOTLINE) == 0;
                }
            });
            send(window, "One more thing");
            AppHarness.await("a new case at the agent", has(atAgent, 0, "One more thing"));
            JSONObject second = backend("bob", "createHotlineCase", "student_ssoid", "bob").getJSONObject("case");
            // A different id with status 0 shows a fresh case, not the closed one reopened.
            assertTrue(second.getInt("case_id") != firstCase);
            assertEquals(0, second.getInt("status"));
        } finally {
            backend("alice", "removeHotlineCase", "student_ssoid", "bob");
        }
    }

    /** Alice's app telling the student of an accept or a close, as CaseUpdateTask and RemoveHotlineCaseTask do. */
    private void agentSends(HotlineExtension extension) throws Exception {
        // Addressed to the student's bare JID as a chat message, the type the app's listeners
        // receive hotline messages on.
        Message message = new Message("bob@localhost", Message.Type.chat);
        message.addExtension(extension);
        other.sendStanza(message);
    }

    @Test
    public void agentAcceptsReassignsAndClosesCase() throws Exception {
        final ChatDatabase db = ChatDatabase.getInstance(harness.startSignedIn("alice", "alicepass"));
        other = AppHarness.otherUser("carol", "phone");
        List<HotlineExtension> atStudent = hotlineMessages(other);
        // The student's case exists at the backend before the first message, as it would after the
        // student's app opened it; the reply is ignored.
        backend("carol", "createHotlineCase", "student_ssoid", "carol");
        try {
            studentWrites(0, "Printer jammed");
            AppHarness.await("the case stored", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    // Exactly one stored case means the incoming flag-0 message was turned into a
                    // case, and only once.
                    return db.getHotlineCases(HOTLINE).size() == 1;
                }
            });
            LinphoneActivity activity = Robolectric.buildActivity(LinphoneActivity.class).setup().get();
            assertTrue(tapShortcut(activity, R.string.hotline_agent) instanceof HotlineAgentListFragment);
            // Before an accept, only the accept button shows on the row.
            awaitRow(activity, "Carol Wong | IT Helpdesk | accept");

            click(activity, R.id.accept);
            AppHarness.await("the accept at the student", has(atStudent, 1, null));
            awaitRow(activity, "Carol Wong | IT Helpdesk | reassign close");
            // The backend now names the accepting agent on the open case.
            assertEquals("alice", caseAtBackend("carol").getString("agent"));

            // The agent's window takes the student's later messages, which carry no <student>.
            ((HotlineAgentListFragment) activity.currentFragment).onItemClick(null, null, 0, 0);
            final ChatWindow window = Robolectric.buildActivity(ChatWindow.class,
                    shadowOf(activity).getNextStartedActivity()).setup().get();
            studentWrites(2, "Still jammed");
            // The expected status line is the negotiating string filled with the agent's JID.
            final String accepted = activity.getString(R.string.hotline_negotiating, "alice@localhost");
            AppHarness.await("the accept's status line and the student's message in the agent's window", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    boolean status = false;
                    boolean message = false;
                    // Both items are searched over the whole list with `|=`, since either may sit
                    // anywhere in the window.
                    for (MessageItem m : window.messages) {
                        status |= m.attachment != null && accepted.equals(m.attachment.getDisplayText());
                        message |= "Still jammed".equals(m.body);
                    }
                    return status && message;
                }
            });
            window.finish();
            // The student's message reloads the case list: its row first.
            awaitRow(activity, "Carol Wong | IT Helpdesk | reassign close");
            click(activity, R.id.reassign);
            // A reassign sends flag 0 to the student and puts the case back to status 0, waiting
            // for an accept.
            AppHarness.await("the release at the student", has(atStudent, 0, null));
            awaitRow(activity, "Carol Wong | IT Helpdesk | accept");
            assertEquals(0, caseAtBackend("carol").getInt("status"));

            click(activity, R.id.accept);
            awaitRow(activity, "Carol Wong | IT Helpdesk | reassign close");
            click(activity, R.id.close);
            AppHarness.await("the close at the student", has(atStudent, 3, null));
            // A closed case shows no buttons, only the info text.
            awaitRow(activity, "Carol Wong | IT Helpdesk | " + activity.getString(R.string.hotline_case_closed));
            ((HotlineAgentListFragment) activity.currentFragment).onItemClick(null, null, 0, 0);
            List<MessageItem> rows = Robolectric.buildActivity(ChatWindow.class,
                    shadowOf(activity).getNextStartedActivity()).setup().get().messages;
            // Reopening the closed case's window must end with the closed status line naming the
            // agent.
            MessageItem last = rows.get(rows.size() - 1);
            assertEquals(activity.getString(R.string.hotline_closed, "alice@localhost"), last.attachment.getDisplayText());
            // No row may be empty: each needs an attachment or a non-empty body.
            for (MessageItem row : rows) {
                assertTrue("a blank row", row.attachment != null || (row.body != null && row.body.length() > 0));
            }
            // A second remove fails, because the close already removed the case.
            assertFalse(backend("alice", "removeHotlineCase", "student_ssoid", "carol").getBoolean("success"));
        } finally {
            backend("alice", "removeHotlineCase", "student_ssoid", "carol");
        }
    }

    /** Carol's app sending on the hotline: to the agent, as ChatWindow does for a student. */
    private void studentWrites(int flag, String body) throws Exception {
        // Sent to the agent's bare JID, with no student JID in the extension, unlike the agent's
        // own sends.
        Message message = new Message("alice@localhost", Message.Type.chat);
        message.addExtension(new HotlineExtension(HOTLINE, flag, body));
        other.sendStanza(message);
    }

    /** The student's open case in the backend stand-in's saved state, or null: reading changes nothing. */
    private static JSONObject caseAtBackend(String student) throws Exception {
        // Reads the backend's saved state; the first case for this hotline and student whose
        // status isn't 3 counts as the open one.
        JSONArray cases = AppHarness.backendState().getJSONArray("hotline_cases");
        for (int i = 0; i < cases.length(); i++) {
            JSONObject c = cases.getJSONObject(i);
            if (HOTLINE.equals(c.getString("hotline_id")) && student.equals(c.getString("student")) && c.getInt("status") != 3) {
                return c;
            }
        }
        return null;
    }

    private static ListView list(LinphoneActivity activity) {
        // Both hotline list fragments show their cases in the same chatsList view.
        return (ListView) activity.currentFragment.getView().findViewById(R.id.chatsList);
    }

    private static void click(LinphoneActivity activity, int button) {
        ListView cases = list(activity);
        // Renders row 0 afresh, with no view to recycle, and clicks the button on that new view
        // rather than on a view attached to the list.
        cases.getAdapter().getView(0, null, cases).findViewById(button).performClick();
    }

    /** Waits until the only case row (of the screen shown now: a change reloads it) reads: student | hotline | visible buttons or info. */
    private static void awaitRow(final LinphoneActivity activity, final String expected) throws Exception {
        // A one-element array lets the anonymous Callable record the last row it read, for the
        // timeout message.
        final String[] last = {null};
        try {
            AppHarness.await(expected, new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    // The view is null while a fragment is being replaced, so this poll simply
                    // waits.
                    if (activity.currentFragment.getView() == null) {
                        return false;
                    }
                    ListView cases = list(activity);
                    ListAdapter adapter = cases.getAdapter();
                    // Exactly one row is required; otherwise the row count (or "no adapter") is
                    // recorded for the failure message.
                    if (adapter == null || adapter.getCount() != 1) {
                        last[0] = adapter == null ? "no adapter" : adapter.getCount() + " rows";
                        return false;
                    }
                    View row = adapter.getView(0, null, cases);
                    // Builds "name | hotline |" and then adds each visible button's resource entry
                    // name, so a row with only accept showing reads "name | hotline | accept".
                    StringBuilder shown = new StringBuilder(text(row, R.id.contact_name) + " | " + text(row, R.id.hotline_id) + " |");
                    for (int id : new int[] {R.id.accept, R.id.reassign, R.id.close}) {
                        if (row.findViewById(id).getVisibility() == View.VISIBLE) {
                            shown.append(' ').append(row.getResources().getResourceEntryName(id));
                        }
                    }
                    // The info text comes after any buttons; a closed row therefore ends with the
                    // closed-case string.
                    if (row.findViewById(R.id.info).getVisibility() == View.VISIBLE) {
                        shown.append(' ').append(text(row, R.id.info));
                    }
                    last[0] = shown.toString();
                    return expected.equals(last[0]);
                }
            });
        } catch (AssertionError e) {
            // When await fails with an AssertionError, the failure is rethrown with the last row
            // read, so a mismatch shows both texts.
            throw new AssertionError(e.getMessage() + "; the row shows: " + last[0]);
        }
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** One call to the backend stand-in as that user. */
    private static JSONObject backend(String user, String action, String... params) throws Exception {
        // The password is the username plus a fixed suffix, so every account used here must follow
        // that pattern; the version and hotline are always sent.
        StringBuilder form = new StringBuilder("action=" + action + "&username=" + user + "&password=" + user
                + "pass&version=1&hotline_id=" + URLEncoder.encode(HOTLINE, "UTF-8"));
        // Extra params are key/value pairs: ("student_ssoid", "bob") appends "&student_ssoid=bob".
        // Only values are URL-encoded, and an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < params.length; i += 2) {
            form.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        HttpURLConnection post = (HttpURLConnection) new URL("https://localhost:8443/im/api_HTTP.php").openConnection();
        post.setDoOutput(true);
        post.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        OutputStream out = post.getOutputStream();
        out.write(form.toString().getBytes("UTF-8"));
        out.close();
        // Any status other than 200 fails the test before the body is read.
        assertEquals(200, post.getResponseCode());
        // The "\A" delimiter makes the whole stream one token; an empty body makes next() throw
        // NoSuchElementException.
        String reply = new Scanner(post.getInputStream(), "UTF-8").useDelimiter("\\A").next();
        post.disconnect();
        // The reply must be a single JSON object, or parsing throws.
        return new JSONObject(reply);
    }
}
