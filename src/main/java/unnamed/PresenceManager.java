/*
 * Keeps one XMPP session per process. startPresence builds a Smack TCP connection from the
 * service's account settings, attaches the receivers, logs in and only then publishes the
 * connection, while stopPresence unpublishes and closes it. Network callbacks drive this life
 * cycle, with a reconnect thread on connect and a 30-second delay before acting on a disconnect.
 * Outgoing stanzas go through sendPacket, and sendMessage falls back to ResendManager, which
 * startPresence drains after each login. startPresence and stopPresence share the object's lock,
 * so a connect and a teardown never run at the same time.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.linphone.HKBUService;

/**
 * Owns the XMPP connection of the signed-in user: makes it from the account settings, logs in,
 * hands incoming messages to MessageReceiver and receipts to ReceiptReceivedHandler, and tells
 * XmppConnectionHandler when it is up or gone.
 */
public class PresenceManager {

    private static final String TAG = "PresenceManager";
    private static PresenceManager instance;
    /**
     * Static, so a change made through setPort takes effect at the next startPresence; a
     * connection already running keeps its port.
     */
    private static int port = 5222;

    private final Context context;
    private final ConnectionHandler handler;
    private final ResendManager resendManager;
    private final PresenceState presenceState = new PresenceState();
    /**
     * A main-thread handler used only for the delayed disconnect, so startPresence can cancel it
     * by clearing everything queued on it.
     */
    private final Handler disconnects = new Handler(Looper.getMainLooper());
    private ResendingTcpConnection connection;
    private XMPPTCPConnectionConfiguration config;

    /** The user's presence; reset to available on every connect. */
    public class PresenceState {
        private Presence.Mode mode = Presence.Mode.available;

        public void reset() {
            // The mode goes back to available even when sending fails.
            mode = Presence.Mode.available;
            try {
                Presence presence = new Presence(Presence.Type.available);
                presence.setMode(mode);
                sendPacket(presence);
            } catch (SmackException.NotConnectedException e) {
                // A failure is only logged; the presence is not queued for resend.
                FileLog.error(TAG, "Presence not sent: " + e);
            }
        }
    }

    private PresenceManager(Context context) {
        // The application context is kept, so the singleton never holds on to whichever activity
        // first asked for it.
        this.context = context.getApplicationContext();
        handler = new XmppConnectionHandler(this.context);
        resendManager = new ResendManager(this.context);
    }

    public static synchronized PresenceManager getInstance(Context context) {
        if (instance == null) {
            instance = new PresenceManager(context);
        }
        return instance;
    }

    public static void setPort(int newPort) {
        port = newPort;
    }

    /** Connects and logs in with the signed-in user's XMPP account; blocks until done. */
    public synchronized void startPresence() {
        // Cancels any pending DisconnectTask: a network lost and back within 30 seconds does not
        // drop the session.
        disconnects.removeCallbacksAndMessages(null);
        // Returns without connecting when already logged in, when the service is not running, or
        // before account settings exist.
        if (isConnected() || HKBUService.getInstance() == null || HKBUService.getInstance().userData.settings == null) {
            return;
        }
        ImExtensionProviders.register();
        AccountSettings settings = HKBUService.getInstance().userData.settings;
        config = XMPPTCPConnectionConfiguration.builder()
                .setServiceName(settings.domain)
                .setHost(settings.server)
                .setPort(port)
                .setUsernameAndPassword(settings.username, settings.password)
                .setResource(HKBUService.getXmppResource())
                .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled)
                .setSocketFactory(KeepAliveSocketFactory.getInstance())
                .setSendPresence(false)
                .build();
        ResendingTcpConnection newConnection = new ResendingTcpConnection(config, resendManager);
        // The receivers are attached before connecting, so they are already in place for the first
        // stanza after login.
        newConnection.addAsyncStanzaListener(new MessageReceiver(context, newConnection), new StanzaTypeFilter(Message.class));
        DeliveryReceiptManager.getInstanceFor(newConnection)
                .addReceiptReceivedListener(new ReceiptReceivedHandler(ChatDatabase.getInstance(context), context));
        try {
            newConnection.connect();
            newConnection.login();
        } catch (Exception e) {
            FileLog.error(TAG, "XMPP login failed: " + e);
            // A failed connect or login leaves the connection field untouched, so isConnected
            // stays false.
            newConnection.disconnect();
            return;
        }
        // Published only after login has succeeded, so sendPacket is never handed a half-open
        // connection from this method.
        connection = newConnection;
        handler.onConnect(connection);
        // Messages queued while offline are sent only after handler.onConnect has run.
        resendManager.resendAll();
        // Listeners for "xmppStateResult" hear of each connect and disconnect through an intent
        // without extras and must read the state themselves.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("xmppStateResult"));
    }

    /** Logs out and closes the connection; queued messages wait for the next connect. */
    public synchronized void stopPresence() {
        if (connection == null) {
            return;
        }
        ResendingTcpConnection old = connection;
        // The field is cleared before the teardown, so sends made from here on find no connection.
        connection = null;
        handler.onDisconnect(old);
        resendManager.clearAll();
        old.disconnect();
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("xmppStateResult"));
    }

    /** Drops the session after the network was lost for a while. */
    public void reset() {
        // The handler hears of the reset before the session is torn down.
        handler.onReset();
        stopPresence();
    }

    public void onNetworkTypeChanged() {
        // A change of network type drops the session; reconnecting is left to onNetworkConnected.
        stopPresence();
    }

    public void onNetworkConnected() {
        // A separate thread is needed because startPresence blocks on network I/O, which the main
        // thread may not do.
        new Thread(new Runnable() {
            @Override
            public void run() {
                startPresence();
            }
        }, "XmppReconnect").start();
    }

    public void onNetworkDisconnected() {
        // Posts a DisconnectTask to run after 30000 ms (30 s); startPresence cancels it if a
        // connect begins first.
        disconnects.postDelayed(new DisconnectTask(context), 30000);
    }

    public boolean isConnected() {
        // Requires both an open socket and a finished login.
        return connection != null && connection.isConnected() && connection.isAuthenticated();
    }

    public XMPPConnection getConnection() {
        return connection;
    }

    public XMPPTCPConnectionConfiguration getConnectionConfig() {
        return config;
    }

    public PresenceState getPresenceState() {
        return presenceState;
    }

    public void sendPacket(Stanza stanza) throws SmackException.NotConnectedException {
        // The field is null whenever no session is published; a connection that is closed but
        // still published can still throw from sendStanza.
        if (connection == null) {
            throw new SmackException.NotConnectedException();
        }
        connection.sendStanza(stanza);
    }

    /** Sends a message; while offline it waits in the resend queue for the next connect. */
    public void sendMessage(Message message) {
        try {
            sendPacket(message);
        } catch (SmackException.NotConnectedException e) {
            // Only a not-connected failure queues the message; it goes out after the next
            // successful login through resendAll.
            resendManager.addMessage(message);
        }
    }

    /** The connection's state in words, for the status rows. */
    public String getStatusText() {
        // Both an open socket and a finished login are needed for the connected text.
        return context.getString(isConnected() ? com.welsanor.hkbu.R.string.xmpp_status_connected
                : com.welsanor.hkbu.R.string.xmpp_status_not_connected);
    }
}
