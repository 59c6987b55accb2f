/*
 * Drives the settings screens of the main activity through Robolectric: the block-all switches,
 * the simultaneous ring switch, the status rows, the block list, the own avatar upload, and About
 * with logout. Helpers open LinphoneActivity on a menu item, find rows of the settings ListView by
 * their string resource id, and draw each row fresh from the adapter so it shows current data. The
 * api helper calls the backend through UChatApiRequest to read or reset state. tearDown uses it
 * while the service still runs, then closes connections and stops the harness.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.welsanor.hkbu.R;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.filter.StanzaExtensionFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.HKBUService;
import org.linphone.LinphoneActivity;
import org.linphone.setup.SetupActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Settings, block list, own avatar, About and logout (J42-J45, J3's About part). */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    /**
     * Namespace of the app's command extension, used both to filter command stanzas and to read
     * them.
     */
    private static final String NS = "http://www.welsanor.com/im";

    private final AppHarness harness = new AppHarness();
    private XMPPTCPConnection bob;
    /**
     * A second session of the same account, which sends the block-list command the way another
     * device would.
     */
    private XMPPTCPConnection aliceTablet;
    /**
     * Set by launch and destroyed first in tearDown.
     */
    private ActivityController<LinphoneActivity> screen;

    @After
    public void tearDown() throws Exception {
        if (screen != null) {
            // Closed while the service still runs, so that no later frame draws it without one.
            screen.pause().stop().destroy();
        }
        // When no service instance exists, the backend resets are skipped.
        if (HKBUService.getInstance() != null) {
            // Leaves alice's rules and extras as the seed has them.
            for (String type : new String[] {"im", "call"}) {
                // Removes the block-all rules for messages and calls, which use "*" as the sender.
                api("alice", "alicepass", UChatApiRequest.ApiAction.RemoveBlocklist, "from", "*", "to", "alice", "type", type);
            }
            api("alice", "alicepass", UChatApiRequest.ApiAction.RemoveBlocklist, "from", "bob", "to", "alice", "type", "im");
            // Puts disableSimRing back to 0, the value the sim ring test turns to 1.
            api("alice", "alicepass", UChatApiRequest.ApiAction.ChangeUserExtra, "ssoid", "alice", "variable", "disableSimRing", "value", "0");
            // Lets the replies still on their way reach the running service.
            final long end = System.currentTimeMillis() + 700;
            // Used as a 700 ms pause: the condition becomes true once the clock passes end.
            AppHarness.await("the replies on their way", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return System.currentTimeMillis() > end;
                }
            });
        }
        // Either connection is null when the test never opened it.
        for (XMPPTCPConnection connection : new XMPPTCPConnection[] {bob, aliceTablet}) {
            if (connection != null) {
                connection.disconnect();
            }
        }
        harness.stop();
    }

    private static JSONObject api(String user, String password, UChatApiRequest.ApiAction action, String... params) throws Exception {
        // params are read as key, value pairs, so ("from", "bob", "to", "alice") gives {from=bob,
        // to=alice}. An odd count throws ArrayIndexOutOfBoundsException on the last key.
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < params.length; i += 2) {
            map.put(params[i], params[i + 1]);
        }
        // Each call builds a new session for the given account and returns the request's JSON
        // reply.
        return new UChatApiRequest(new ApiSession(user, password, "1.0"), action, map, null, null).executeNow();
    }

    private static String aliceBlocklist() throws Exception {
        // Asks Initialize for the blocklist part only and returns it as JSON text, so an empty
        // list reads as "[]".
        return api("alice", "alicepass", UChatApiRequest.ApiAction.Initialize, "partial", "blocklist")
                .getJSONArray("blocklist").toString();
    }

    private LinphoneActivity launch(int menuItem) {
        // Builds and sets up a fresh main activity, replacing any earlier controller in screen,
        // which is the only one tearDown destroys.
        screen = Robolectric.buildActivity(LinphoneActivity.class).setup();
        LinphoneActivity activity = screen.get();
        shadowOf(activity).clickMenuItem(menuItem);
        // Idling lets the fragment change finish before callers read currentFragment.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return activity;
    }

    /** About, as the user reaches it: Settings, then its About row. */
    private LinphoneActivity openAbout() {
        LinphoneActivity activity = launch(R.id.menu_settings);
        click(settingsList(activity), R.string.menu_about);
        // Idles again so the About fragment has replaced Settings before returning.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return activity;
    }

    private static ListView settingsList(LinphoneActivity activity) {
        // Fails the test unless the settings fragment is showing, so the view lookup below never
        // runs on another screen.
        assertTrue(activity.currentFragment instanceof SettingsFragment);
        return (ListView) activity.currentFragment.getView().findViewById(R.id.settingsListView);
    }

    /** The row of the settings list for that string, drawn afresh; null if the list lacks it. */
    private static View row(ListView list, int resId) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Adapter items are the rows' string resource ids as Integer, unboxed here to compare
            // with resId.
            if (((Integer) list.getAdapter().getItem(i)) == resId) {
                return list.getAdapter().getView(i, null, list);
            }
        }
        return null;
    }

    private static ToggleButton toggle(ListView list, int resId) {
        // Throws NullPointerException when the row is missing, because row then returns null.
        return (ToggleButton) row(list, resId).findViewById(R.id.toggleButton);
    }

    private static void click(ListView list, int resId) {
        // Clicks with a freshly drawn view, using i as both position and id. Unlike row, a missing
        // row fails with an AssertionError naming the id.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((Integer) list.getAdapter().getItem(i)) == resId) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        throw new AssertionError("no row " + resId);
    }

    /**
     * Turning block-all-messages on must add a "*" rule on the backend, flip the switch, and bring
     * back one UPDATE_BLOCKLIST command; turning it off removes the rule and brings a second. A
     * message sent while blocked must never be stored, while one sent afterwards is.
     */
    @Test
    public void blockAllMessagesSetsTheRuleAndTellsOwnSessions() throws Exception {
        harness.startSignedIn("alice", "alicepass");
        final AtomicInteger commands = new AtomicInteger();
        // Listens on the app's own connection, so it counts only the commands that reach this
        // session.
        HKBUService.getXmppConnection().addAsyncStanzaListener(new StanzaListener() {
            @Override
            public void processPacket(Stanza stanza) {
                // The filter passes only stanzas with the command element, so the cast and lookup
                // hold for every stanza seen here.
                if (((CommandExtension) stanza.getExtension("command", NS)).getCommandType() == CommandExtension.CommandType.UPDATE_BLOCKLIST) {
                    commands.incrementAndGet();
                }
            }
        }, new StanzaExtensionFilter("command", NS));
        final ListView list = settingsList(launch(R.id.menu_settings));
        assertFalse(toggle(list, R.string.settings_block_incoming_message).isChecked());

        toggle(list, R.string.settings_block_incoming_message).performClick();
        AppHarness.await("the rule on the backend, the switch on and the command back", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // The switch is read from a newly drawn row on each check, so it reflects the
                // stored state and not a stale view.
                return aliceBlocklist().contains("{\"from\":\"*\",\"to\":\"alice\",\"type\":\"im\"}")
                        && toggle(list, R.string.settings_block_incoming_message).isChecked() && commands.get() == 1;
            }
        });
        // Blocking messages must not also turn on call blocking.
        assertFalse(toggle(list, R.string.settings_block_incoming_call).isChecked());
        bob = AppHarness.otherUser("bob", "phone");
        // Sent while the rule is on, but checked only at the end, after a later message has been
        // stored, so its absence is not mere delay.
        final String blockedId = send(bob, "while blocked");

        toggle(list, R.string.settings_block_incoming_message).performClick();
        AppHarness.await("the rule gone and the switch off", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // A count of 2 means the second toggle produced exactly one more command.
                return aliceBlocklist().equals("[]") && !toggle(list, R.string.settings_block_incoming_message).isChecked()
                        && commands.get() == 2;
            }
        });
        final String laterId = send(bob, "after unblocking");
        AppHarness.await("the later message stored", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ChatDatabase.getInstance(harness.app()).hasMessage(laterId);
            }
        });
        assertFalse(ChatDatabase.getInstance(harness.app()).hasMessage(blockedId));
    }

    /**
     * Returns the stanza id so that the test can look the message up in ChatDatabase.
     */
    private static String send(XMPPTCPConnection from, String body) throws Exception {
        Message message = new Message("alice@localhost", Message.Type.chat);
        message.setBody(body);
        from.sendStanza(message);
        return message.getStanzaId();
    }

    /**
     * Switching sim ring off must set disableSimRing to 1 on the backend, store false in the
     * default preferences under the switch's string, and broadcast exactly one extras refresh.
     */
    @Test
    public void simRingChangeIsStoredOnTheBackend() throws Exception {
        harness.startSignedIn("alice", "alicepass");
        final LinphoneActivity activity = launch(R.id.menu_settings);
        final ListView list = settingsList(activity);
        // Starts checked, matching disableSimRing 0, which tearDown restores.
        assertTrue(toggle(list, R.string.settings_sim_ring).isChecked());
        final AtomicInteger refetched = new AtomicInteger();
        // Registered on the activity's LocalBroadcastManager to count refresh broadcasts; exactly
        // one is expected.
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                refetched.incrementAndGet();
            }
        }, new IntentFilter("com.welsanor.hkbu.extra.did.update"));

        toggle(list, R.string.settings_sim_ring).performClick();
        AppHarness.await("sim ring off on the backend and in the settings, the extras fetched again", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // The preference default is true, so a missing key counts as on and does not pass
                // the check.
                return refetched.get() == 1 && "1".equals(api("alice", "alicepass", UChatApiRequest.ApiAction.Initialize, "partial", "extra")
                        .getJSONObject("extra").getString("disableSimRing"))
                        && !PreferenceManager.getDefaultSharedPreferences(activity)
                        .getBoolean(activity.getString(R.string.settings_sim_ring), true);
            }
        });
        assertFalse(toggle(list, R.string.settings_sim_ring).isChecked());
    }

    /**
     * When the backend refuses the change, the toast must carry the server's reason, and both the
     * switch and the stored preference must stay on.
     */
    @Test
    public void refusedSimRingChangeShowsTheReasonAndPutsTheSwitchBack() throws Exception {
        // dave has a DID line but no simultaneous-ring setting on the backend.
        harness.startSignedIn("dave", "davepass");
        final LinphoneActivity activity = launch(R.id.menu_settings);
        final ListView list = settingsList(activity);
        assertTrue(toggle(list, R.string.settings_sim_ring).isChecked());
        toggle(list, R.string.settings_sim_ring).performClick();
        AppHarness.await("the server's reason", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.getTextOfLatestToast() != null
                        && ShadowToast.getTextOfLatestToast().contains("Unknown setting");
            }
        });
        assertTrue(toggle(list, R.string.settings_sim_ring).isChecked());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(activity.getString(R.string.settings_sim_ring), true));
    }

    /**
     * Draws every row once, so a row that throws while drawing fails the test. It then checks the
     * profile name and the messaging status row before and after presence stops.
     */
    @Test
    public void everyRowDrawsAndStatusRowsFollowTheConnection() throws Exception {
        harness.startSignedIn("alice", "alicepass");
        final ListView list = settingsList(launch(R.id.menu_settings));
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            list.getAdapter().getView(i, null, list);
        }
        assertEquals("Alice Chan",
                ((TextView) row(list, R.string.my_profile).findViewById(R.id.nicknameText)).getText().toString());
        TextView status = (TextView) row(list, R.string.settings_status_messaging).findViewById(R.id.textRight);
        assertEquals(list.getContext().getString(R.string.xmpp_status_connected), status.getText().toString());
        assertNotNull(row(list, R.string.settings_status_call));

        // The status row is drawn again after stopPresence, so its text and colour must follow the
        // new connection state.
        PresenceManager.getInstance(harness.app()).stopPresence();
        status = (TextView) row(list, R.string.settings_status_messaging).findViewById(R.id.textRight);
        assertEquals(list.getContext().getString(R.string.xmpp_status_not_connected), status.getText().toString());
        assertEquals(list.getResources().getColor(R.color.not_connected_red), status.getCurrentTextColor());
    }

    /**
     * The rule is made on the backend, and a null-argument UPDATE_BLOCKLIST from the second
     * session makes the phone fetch it. The block list must then show one row, and unblocking must
     * empty both the backend list and the adapter.
     */
    @Test
    public void blockListShowsABlockedContactAndUnblocks() throws Exception {
        final HKBUService service = harness.startSignedIn("alice", "alicepass");
        // alice blocks bob on her tablet (J28 there), which tells her other sessions.
        api("alice", "alicepass", UChatApiRequest.ApiAction.CreateBlocklist, "from", "bob", "to", "alice", "type", "im");
        aliceTablet = AppHarness.otherUser("alice", "tablet");
        Message command = new Message("alice@localhost", Message.Type.normal);
        command.addExtension(new CommandExtension(CommandExtension.CommandType.UPDATE_BLOCKLIST, null));
        aliceTablet.sendStanza(command);
        AppHarness.await("the rule known to the phone", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // privacyRules is null before the first fetch; a size of 1 means exactly the one
                // rule was loaded.
                return service.userData.privacyRules != null && service.userData.privacyRules.size() == 1;
            }
        });
        LinphoneActivity activity = launch(R.id.menu_settings);
        click(settingsList(activity), R.string.settings_blocklist);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(activity.currentFragment instanceof BlockListFragment);
        final ListView blocked = (ListView) activity.currentFragment.getView().findViewById(R.id.blockList);
        assertEquals(1, blocked.getAdapter().getCount());
        View row = blocked.getAdapter().getView(0, null, blocked);
        // alice's phone has not met bob yet, so it names him by his id.
        assertEquals("bob", ((TextView) row.findViewById(R.id.blockedName)).getText().toString());

        // Unblocking from the row must reach the backend, and the adapter count is read again on
        // each check.
        row.findViewById(R.id.unblockButton).performClick();
        AppHarness.await("the rule gone and the list empty", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return aliceBlocklist().equals("[]") && blocked.getAdapter().getCount() == 0;
            }
        });
    }

    /**
     * The profile row's dialog item 0 must ask for content with ACTION_GET_CONTENT. After the
     * result returns a file URI and the upload toast shows, the own contact must have an avatar,
     * and another account loading this vCard must see it.
     */
    @Test
    public void newAvatarFromTheGalleryReachesTheServers() throws Exception {
        harness.startSignedIn("alice", "alicepass");
        LinphoneActivity activity = launch(R.id.menu_settings);
        click(settingsList(activity), R.string.my_profile);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        org.robolectric.shadows.ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, asked.intent.getAction());

        File picture = File.createTempFile("avatar", ".png");
        // Copies a PNG from the project's resources so the result URI points at a real image.
        // REPLACE_EXISTING is needed because createTempFile has already made the file.
        Files.copy(new File("src/main/res/drawable/hkbu_icon_05.png").toPath(), picture.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // Delivers the result as if the picker had returned this file.
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        final String done = activity.getString(R.string.avatar_upload_done);
        AppHarness.await("the upload", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return done.equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertNotNull(HKBUService.getOwnContact().avatar);
        bob = AppHarness.otherUser("bob", "phone");
        assertNotNull(VCardManager.getInstanceFor(bob).loadVCard("alice@localhost").getAvatar());
    }

    @Test
    public void aboutShowsTheServerStatus() throws Exception {
        harness.startSignedIn("alice", "alicepass");
        final LinphoneActivity activity = openAbout();
        assertTrue(activity.currentFragment instanceof AboutFragment);
        final TextView status = (TextView) activity.currentFragment.getView().findViewById(R.id.statusText);
        AppHarness.await("the status", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The status text is filled in after the page opens, so the wait repeats until it
                // reads the online string.
                return activity.getString(R.string.online).equals(status.getText().toString());
            }
        });
        // The server row must show the expected host name.
        assertEquals("voip.campus.example", ((TextView) activity.currentFragment.getView().findViewById(R.id.serverText)).getText().toString());
    }

    @Test
    public void logoutFromAboutReturnsToSignIn() throws Exception {
        final HKBUService service = harness.startSignedIn("alice", "alicepass");
        // Taken 1000 ms back, so a logout time up to one second earlier than the test's clock
        // still passes the final check.
        long start = System.currentTimeMillis() - 1000;
        final LinphoneActivity activity = openAbout();
        activity.currentFragment.getView().findViewById(R.id.logoutButton).performClick();
        AppHarness.await("the sign-in screen", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // peekNextStartedActivity leaves the intent in place and returns null until the
                // logout has started an activity.
                Intent next = shadowOf(activity).peekNextStartedActivity();
                return next != null && SetupActivity.class.getName().equals(next.getComponent().getClassName());
            }
        });
        assertTrue(activity.isFinishing());
        assertFalse(service.isLoggedIn());
        // The backend's last_logout time must be at or after start, so it was recorded by this
        // logout.
        assertTrue(backendUser("alice").getJSONObject("last_logout").getLong("time") >= start);
    }

    private static JSONObject backendUser(String ssoid) throws Exception {
        // Reads one user's record from the saved backend state; getJSONObject throws when users or
        // that ssoid is absent.
        return AppHarness.backendState().getJSONObject("users").getJSONObject(ssoid);
    }
}
