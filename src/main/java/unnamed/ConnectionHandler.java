/*
 * Abstract callback with three hooks and no defaults, so every subclass must implement reset,
 * connect and disconnect.
 */
package unnamed;

import org.jivesoftware.smack.XMPPConnection;

/**
 * Told by PresenceManager when the XMPP connection is made, closed or reset.
 */
public abstract class ConnectionHandler {

    public abstract void onReset();

    public abstract void onConnect(XMPPConnection connection);

    public abstract void onDisconnect(XMPPConnection connection);
}
