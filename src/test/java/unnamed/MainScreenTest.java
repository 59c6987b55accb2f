/*
 * Tests start-up and the main screen: launch with and without a stored user, the sign-in screen's
 * checks, sign-out, chat-list rows, deleting a conversation and switching to group lists. rows
 * waits for a list's adapter, then renders each row and joins three of its text views, with hidden
 * or missing views as empty strings, so tests compare rows as text like "name | last message |
 * count". Messages come from a second account made by AppHarness.otherUser. Tests wait on
 * ChatDatabase until the service has stored them before launching the main activity, so the list
 * is built from stored data.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.welsanor.hkbu.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.HKBUService;
import org.linphone.LinphoneActivity;
import org.linphone.setup.SetupActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start and the main screen (J1, J2, J3, J9-J12). launchPrintsChatList is also the README's
 * start command: it prints what the main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Owns the service and backend for one test; tearDown stops it.
     */
    private final AppHarness harness = new AppHarness();
    /**
     * The sending account's connection, disconnected in tearDown when a test made one.
     */
    private XMPPTCPConnection bob;

    @After
    public void tearDown() throws Exception {
        if (bob != null) {
            bob.disconnect();
        }
        harness.stop();
    }

    /** The rows a list shows: name | last message | unread count. */
    static List<String> rows(final ListView list) throws Exception {
        // The adapter is set asynchronously, so rows waits until one exists.
        AppHarness.await("the list loaded", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter() != null;
            }
        });
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A null convertView makes every row render fresh, with no reuse between positions.
            View row = adapter.getView(i, null, list);
            rows.add(text(row, R.id.contact_name) + " | " + text(row, R.id.last_chat) + " | " + text(row, R.id.unreadCount));
        }
        return rows;
    }

    private static String text(View row, int id) {
        TextView view = (TextView) row.findViewById(id);
        // A hidden or missing view gives "", so a row with no unread count reads "name | last | ".
        return view == null || view.getVisibility() != View.VISIBLE ? "" : view.getText().toString();
    }

    private LinphoneActivity launch() {
        return Robolectric.buildActivity(LinphoneActivity.class).setup().get();
    }

    private ListView chatList(LinphoneActivity activity) {
        return (ListView) activity.currentFragment.getView().findViewById(R.id.chatsList);
    }

    @Test
    public void launchPrintsChatList() throws Exception {
        // User and password come from system properties, so the same test can print another
        // account's main screen.
        String user = System.getProperty("hkbu.user", "alice");
        final HKBUService service = harness.startSignedIn(user, System.getProperty("hkbu.password", "alicepass"));
        // The sender must differ from the signed-in user, so carol writes when the user is bob.
        final String sender = user.equals("bob") ? "carol" : "bob";
        bob = AppHarness.otherUser(sender, "phone");
        for (final String body : new String[] {"Lunch?", "At 12"}) {
            // Keeps the two messages more than a second apart, so "At 12" is strictly the later
            // one.
            Thread.sleep(1100);
            Message message = new Message(HKBUService.getBareJid(), Message.Type.chat);
            message.setBody(body);
            bob.sendStanza(message);
            AppHarness.await("the message and bob's profile stored", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    // Waits for exactly one conversation whose last message is this body, plus the
                    // sender's profile, so the row shows a name.
                    return ChatDatabase.getInstance(service).getConversations().size() == 1
                            && body.equals(ChatDatabase.getInstance(service).getConversations().get(0).lastMessage.body)
                            && ChatDatabase.getInstance(service).getVCard(sender + "@localhost") != null;
                }
            });
        }
        // The partner also writes on the hotline; that row stays out of the chat list.
        Message hotline = new Message(HKBUService.getBareJid(), Message.Type.chat);
        // A message with a hotline extension is stored under the agent's id, not the sender's.
        hotline.addExtension(new HotlineExtension("helpdesk@localhost", 0, "Help"));
        bob.sendStanza(hotline);
        AppHarness.await("the hotline message stored", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits until the hotline message is stored, so the list below is built with it
                // present.
                return ChatDatabase.getInstance(service).getMessages(1, "helpdesk@localhost").size() == 1;
            }
        });

        LinphoneActivity activity = launch();
        assertTrue(activity.currentFragment instanceof ChatListFragment);
        List<String> rows = rows(chatList(activity));
        System.out.println("Main screen of " + HKBUService.getBareJid() + ":");
        for (String row : rows) {
            System.out.println("  " + row);
        }
        // Expects the sender's profile name, then the latest body; the count part is left open.
        assertTrue(rows.toString(), rows.toString().contains((sender.equals("bob") ? "Bob Lee" : "Carol Wong") + " | At 12 | "));
    }

    @Test
    public void withoutStoredUserTheSignInScreenShows() throws Exception {
        // No stored user, so the main screen sends the user to the sign-in screen.
        harness.startService();
        LinphoneActivity activity = launch();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SetupActivity.class.getName(), next.getComponent().getClassName());
    }

    /** J1 with a changed password: the backend's refusal of the stored sign-in leads to the sign-in screen, which says why. */
    @Test
    public void refusedStoredSignInShowsSignInScreen() throws Exception {
        // A stored user whose password the backend refuses.
        harness.storeUser("carol", "stale");
        harness.startService();
        final LinphoneActivity activity = launch();
        // The refusal arrives asynchronously; the main screen then finishes and starts sign-in.
        AppHarness.await("the main screen closed", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        });
        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        // The sign-in screen shows the failure string followed by the backend's reason.
        assertEquals(setup.getString(R.string.login_failed) + ": Invalid SSO id or password",
                ((TextView) setup.findViewById(R.id.setupMessage)).getText().toString());
    }

    @Test
    public void signInScreenSignsInAndRefusesWrongPassword() throws Exception {
        harness.startService();
        final SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
        final TextView message = (TextView) setup.findViewById(R.id.setupMessage);

        // Both fields are empty, so the required-fields message shows.
        setup.findViewById(R.id.signIn).performClick();
        assertEquals(setup.getString(R.string.setup_fields_required), message.getText().toString());

        ((EditText) setup.findViewById(R.id.ssoid)).setText("alice");
        ((EditText) setup.findViewById(R.id.password)).setText("nope");
        setup.findViewById(R.id.signIn).performClick();
        AppHarness.await("the refusal", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return message.getText().toString().contains("Invalid SSO id or password");
            }
        });

        ((EditText) setup.findViewById(R.id.password)).setText("alicepass");
        setup.findViewById(R.id.signIn).performClick();
        // On success the sign-in screen finishes and starts the main screen.
        AppHarness.await("the main screen", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return setup.isFinishing();
            }
        });
        assertEquals(LinphoneActivity.class.getName(), shadowOf(setup).getNextStartedActivity().getComponent().getClassName());
        assertTrue(HKBUService.getInstance().isLoggedIn());
    }

    @Test
    public void signOutReturnsToSignIn() throws Exception {
        HKBUService service = harness.startSignedIn("alice", "alicepass");
        LinphoneActivity activity = launch();
        // Settings opens the fragment with the sign-out button; idle lets the switch complete.
        shadowOf(activity).clickMenuItem(R.id.menu_settings);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        activity.currentFragment.getView().findViewById(R.id.signoutButton).performClick();
        // Sign-out asks for confirmation first.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertFalse(service.isLoggedIn());
        // The service is both signed out and no longer meant to be online.
        assertFalse(service.shouldBeOnline());
        assertEquals(SetupActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deleteConversationRemovesRow() throws Exception {
        final HKBUService service = harness.startSignedIn("alice", "alicepass");
        bob = AppHarness.otherUser("bob", "phone");
        Message message = new Message("alice@localhost", Message.Type.chat);
        message.setBody("Delete me");
        bob.sendStanza(message);
        AppHarness.await("the message stored", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ChatDatabase.getInstance(service).getUnreadCount("bob@localhost") == 1;
            }
        });
        LinphoneActivity activity = launch();
        ChatListFragment fragment = (ChatListFragment) activity.currentFragment;
        List<String> before = rows(chatList(activity));
        // The last row is the new chat, its unread count 1.
        int position = before.size() - 1;
        assertTrue(before.toString(), before.get(position).endsWith("| Delete me | 1"));

        // The long click must report the event consumed; dialog item 0 deletes.
        assertTrue(fragment.onItemLongClick(null, null, position, 0));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertFalse(rows(chatList(activity)).toString().contains("Delete me"));
        // An empty store may give null or an empty list.
        assertTrue(ChatDatabase.getInstance(service).getConversations() == null
                || ChatDatabase.getInstance(service).getConversations().isEmpty());
    }

    @Test
    public void groupRowsSwitchToGroupScreens() throws Exception {
        harness.startSignedIn("alice", "alicepass");
        LinphoneActivity activity = launch();
        ChatListFragment fragment = (ChatListFragment) activity.currentFragment;
        List<String> rows = rows(chatList(activity));

        // Group rows have no last message or count, so they read "label |  | ".
        fragment.onItemClick(null, null, rows.indexOf(activity.getString(R.string.message_broadcast) + " |  | "), 0);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(activity.currentFragment instanceof PublicChatsListFragment);
        assertTrue(rows(chatList(activity)).contains("Campus News |  | "));

        // Going back builds a new chat-list fragment, so it is read again.
        activity.showScreen(AppScreen.CHATSLIST, null, false);
        fragment = (ChatListFragment) activity.currentFragment;
        shadowOf(android.os.Looper.getMainLooper()).idle();
        fragment.onItemClick(null, null, rows(chatList(activity)).indexOf(activity.getString(R.string.private_group) + " |  | "), 0);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(activity.currentFragment instanceof ChatsListFragment);
        List<String> privateGroups = rows(chatList(activity));
        assertTrue(privateGroups.toString(), privateGroups.contains("Study Group |  | "));
        assertFalse(privateGroups.contains("Campus News |  | "));

        // The broadcast list can also be shown directly by its screen id.
        activity.showScreen(AppScreen.BROADCAST_LIST, null, false);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(activity.currentFragment instanceof BroadcastListFragment);
    }
}
