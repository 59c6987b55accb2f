/*
 * Exercises the signed-in service core: the identity and rooms loaded at sign-in, signing in again
 * after the network drops and returns, a received message stored and answered with a delivery
 * receipt, and server commands that refresh the block list and leave a group. Each test starts the
 * app through AppHarness and may open a second XMPP connection in bob, which tearDown closes
 * before stopping the harness. The backend helper posts form actions straight to the backend's
 * HTTP API. This sets up state that a command then makes the app fetch.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import com.welsanor.hkbu.chat.xmpp.listeners.NetworkConnectivityReceiver;

import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.HKBUService;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;

/** The service core (J1 session, J4, J5, J6) against Prosody and the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServiceCoreTest {

    private final AppHarness harness = new AppHarness();
    private XMPPTCPConnection bob;

    @After
    public void tearDown() throws Exception {
        if (bob != null) {
            bob.disconnect();
        }
        harness.stop();
    }

    @Test
    public void storedUserSignsInAtStart() throws Exception {
        HKBUService service = harness.startSignedIn("alice", "alicepass");
        // The bare JID carries no resource, while the full JID ends in the app's resource
        // "android".
        assertEquals("alice@localhost", HKBUService.getBareJid());
        assertEquals("alice@localhost/android", HKBUService.getFullJidWithResource());
        // Both rooms must already be in the service's room list right after sign-in.
        assertNotNull(service.findRoom("campus-news@conference.localhost"));
        assertNotNull(service.findRoom("study-group@conference.localhost"));
    }

    @Test
    public void networkComingBackSignsInAgain() throws Exception {
        final HKBUService service = harness.startSignedIn("alice", "alicepass");
        ConnectivityManager connectivity = (ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Keeps the current NetworkInfo so that the same network can be put back after the
        // simulated loss.
        NetworkInfo wifi = connectivity.getActiveNetworkInfo();
        ShadowConnectivityManager network = shadowOf(connectivity);
        // A null active network is what the receiver sees as no connectivity.
        network.setActiveNetworkInfo(null);
        new NetworkConnectivityReceiver().onReceive(service, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Stopping presence as well means the session is down at once, so the check below does not
        // have to wait.
        PresenceManager.getInstance(service).stopPresence();
        assertFalse(service.isLoggedIn());
        network.setActiveNetworkInfo(wifi);
        // The same receiver call, now with the network back, must start a new sign-in.
        new NetworkConnectivityReceiver().onReceive(service, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppHarness.await("signed in again", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return service.isLoggedIn();
            }
        });
        // The disconnect queued at the loss is due 30 s later; the session stays.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        // Checked after the looper has run 31 s of scheduled work, one second past the 30 s delay.
        assertTrue(service.isLoggedIn());
    }

    @Test
    public void receivedMessageIsStoredAndAcknowledged() throws Exception {
        final HKBUService service = harness.startSignedIn("alice", "alicepass");
        bob = AppHarness.otherUser("bob", "phone");
        // AtomicReference, because the listener runs on a Smack thread while the wait reads the
        // value on the test thread.
        final AtomicReference<String> receiptFor = new AtomicReference<>();
        bob.addAsyncStanzaListener(new StanzaListener() {
            @Override
            public void processPacket(Stanza packet) {
                DeliveryReceipt receipt = packet.getExtension(DeliveryReceipt.ELEMENT, DeliveryReceipt.NAMESPACE);
                // Only receipts from the app's account count. getFrom is a string here, so
                // startsWith matches any resource.
                if (receipt != null && packet.getFrom().startsWith("alice@")) {
                    receiptFor.set(receipt.getId());
                }
            }
        }, new StanzaTypeFilter(Message.class));
        Message hello = new Message("alice@localhost", Message.Type.chat);
        hello.setBody("Hello Alice");
        // The request asks the receiver for a receipt, and that receipt must carry this stanza's
        // id.
        hello.addExtension(new DeliveryReceiptRequest());
        final String id = hello.getStanzaId();
        bob.sendStanza(hello);

        AppHarness.await("the message stored", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ChatDatabase.getInstance(service).getMessage(id) != null;
            }
        });
        MessageItem stored = ChatDatabase.getInstance(service).getMessage(id);
        assertEquals("bob@localhost", stored.fromJid);
        assertEquals("Hello Alice", stored.body);
        // The stored row must be marked incoming and keep the sender's bare JID and the body as
        // sent.
        assertTrue(stored.incoming);
        AppHarness.await("the receipt back at bob", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Comparing with id.equals handles the null value before any receipt has arrived.
                return id.equals(receiptFor.get());
            }
        });
    }

    @Test
    public void serverCommandsRefreshBlocklistAndLeaveGroup() throws Exception {
        final HKBUService service = harness.startSignedIn("alice", "alicepass");
        // Precondition: the service knows of no rule for bob before the test adds one.
        assertFalse(service.userData.isImBlocked("bob@localhost"));
        // Creates the rule on the backend only; the app learns of it through the command sent
        // below.
        backend("action=createBlocklist&username=alice&password=alicepass&version=1&from=bob&to=alice&type=im");
        // the real server's own sender (stubs/start-hosts.sh)
        bob = AppHarness.otherUser("serverAck", "server");
        Message command = new Message("alice@localhost", Message.Type.normal);
        command.addExtension(new CommandExtension(CommandExtension.CommandType.UPDATE_BLOCKLIST, ""));
        // UPDATE_BLOCKLIST carries an empty argument, while LEAVE_GROUP names the room to drop.
        bob.sendStanza(command);
        AppHarness.await("the blocklist refreshed", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return service.userData.isImBlocked("bob@localhost");
            }
        });
        Message leave = new Message("alice@localhost", Message.Type.normal);
        leave.addExtension(new CommandExtension(CommandExtension.CommandType.LEAVE_GROUP, "study-group@conference.localhost"));
        bob.sendStanza(leave);
        AppHarness.await("the group off the list", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return service.findRoom("study-group@conference.localhost") == null;
            }
        });
        // Removes the rule so the backend is as it was. It does not run if a wait above fails.
        backend("action=removeBlocklist&username=alice&password=alicepass&version=1&from=bob&to=alice&type=im");
    }

    private static void backend(String form) throws Exception {
        // POSTs the form as URL-encoded UTF-8 and fails the test unless the answer is 200. The
        // form is sent as given, so values must already be encoded.
        HttpURLConnection post = (HttpURLConnection) new URL("https://localhost:8443/im/api_HTTP.php").openConnection();
        post.setDoOutput(true);
        post.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        OutputStream out = post.getOutputStream();
        out.write(form.getBytes("UTF-8"));
        out.close();
        assertEquals(200, post.getResponseCode());
        post.disconnect();
    }
}
