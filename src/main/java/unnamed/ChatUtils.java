package unnamed;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.util.Map;

import org.jivesoftware.smack.XMPPConnection;
import org.linphone.HKBUService;

public class ChatUtils {
	
	/**
	 * Generates a random room jid for new conferences
	 * @param connection for deriving conference server name from
	 * @return the generated room jid
	 */
	public static String createRoomJid(XMPPConnection connection) {
		// No connection means no service name to build on, so null is returned.
		if (connection == null) return null;
		return HKBUService.getInstance().getSsoId()
				+ "_im_" + TextFormatter.formatDayKey(System.currentTimeMillis())
				+ "_" + HKBUService.randomCode() 
				+ "@conference." + connection.getServiceName();
	}
	
	/**
	 * Broadcasts an intent with data extras
	 * 
	 * @param context application context
	 * @param intentAction intent to broadcast
	 * @param data intent extras
	 */
	public static void broadcastIntent(Context context, String intentAction, Map<String, String> data) {
		Intent intent = new Intent(intentAction);
		// Null data sends the intent with no extras. Each entry becomes a String extra.
		if (data != null) {
			for (String key : data.keySet()) {
				intent.putExtra(key, data.get(key));
			}
		}
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}
	
}
