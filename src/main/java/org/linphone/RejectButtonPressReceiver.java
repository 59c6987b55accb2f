/*
 * Terminates every call that is still in IncomingReceived state whenever this broadcast arrives.
 * Nothing happens when the Linphone core is unavailable or the call lookup returns null.
 */
package org.linphone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;

import unnamed.CallUtils;
import unnamed.LinphoneManager;

public class RejectButtonPressReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		LinphoneCore lc = LinphoneManager.getCore();
		if (lc != null) {
			// Only still-ringing incoming calls are matched, so active or outgoing calls are left
			// alone.
			ArrayList<LinphoneCall.State> states = new ArrayList<LinphoneCall.State>();
			states.add(LinphoneCall.State.IncomingReceived);
			
			List<LinphoneCall> calls = CallUtils.getCallsInState(lc, states);
			if (calls != null) {
				for (LinphoneCall c : calls) {
					lc.terminateCall(c);
				}
			}
		}
	}
}
