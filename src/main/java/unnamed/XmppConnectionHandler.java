/*
 * Reacts to the connection lifecycle. onConnect attaches a listener that restarts presence when
 * the connection closes on error, reports login finished to HKBUService, and starts pinging. It
 * then resets the presence state and leaves any group chats still pending. onDisconnect detaches
 * that same listener, which is kept in a field for this purpose, and stops the ping.
 */
package unnamed;

import android.content.Context;

import org.jivesoftware.smack.AbstractConnectionListener;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.linphone.HKBUService;

public class XmppConnectionHandler extends ConnectionHandler
{
	private static final ChatLogger LOG = ChatLogger.forTag("HandleConnectionListener");

	private Context context;
	private ConnectionListener connectionListener;

	public XmppConnectionHandler(Context context)
	{
		this.context = context;
	}

	@Override
	public void onReset()
	{

	}

	@Override
	public void onConnect(XMPPConnection connection)
	{
		connectionListener = new AbstractConnectionListener()
		{
			@Override
			public void connectionClosedOnError(Exception e)
			{
				LOG.warn("connectionClosedOnError");
				// Presence is stopped before it is started again, so recovery runs through a full
				// presence restart.
				PresenceManager.getInstance(context).stopPresence();
				PresenceManager.getInstance(context).startPresence();
			}

			@Override
			public void reconnectingIn(int seconds)
			{
				// Every reconnection callback throws; recovery here relies on the presence restart
				// above, not on Smack's reconnection callbacks.
				throw new IllegalStateException("Reconnection Manager is running");
			}

			@Override
			public void reconnectionFailed(Exception e)
			{
				throw new IllegalStateException("Reconnection Manager is running");
			}

			@Override
			public void reconnectionSuccessful()
			{
				throw new IllegalStateException("Reconnection Manager is running");
			}
		};

		connection.addConnectionListener(connectionListener);

		if (HKBUService.getInstance() != null)
		{
			HKBUService.getInstance().onConnectAndLoginFinished();
		}

		// Paired with stopPing in onDisconnect.
		HKBUService.startPing();

		PresenceManager.getInstance(context).getPresenceState().reset();

		// Leave all group chats that are still pending
		if (HKBUService.getInstance() != null && HKBUService.getInstance().getPendingGroupJids() != null)
		{
			// Loops over a copy, because successful leaves remove entries from the live
			// collection.
			for (String roomJid : new java.util.ArrayList<>(HKBUService.getInstance().getPendingGroupJids()))
			{
				try
				{
					MultiUserChat muc = MultiUserChatManager.getInstanceFor(connection).getMultiUserChat(roomJid);
					// If the connection is already gone, the room is not removed and stays pending
					// for the next onConnect.
					muc.leave();
					HKBUService.getInstance().getPendingGroupJids().remove(roomJid);
				}
				catch (SmackException.NotConnectedException e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void onDisconnect(XMPPConnection connection)
	{
		connection.removeConnectionListener(connectionListener);
		// Cleared so that the field no longer refers to the detached listener.
		connectionListener = null;

		HKBUService.stopPing();
	}
}
