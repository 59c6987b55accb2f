/*
 * Switches the call speaker when a wired headset is plugged or unplugged. Plugging in (state 1)
 * turns the speaker off, and unplugging (state 0) turns it back on only if it was on before or
 * InCallActivity reports video enabled.
 */
package org.linphone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import unnamed.FileLog;
import unnamed.LinphoneManager;

public class HeadsetActionReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		FileLog.error("HeadsetActionReceiver", "I received broadcast, it is "
				+ intent.getAction());

		if (intent.getAction().equalsIgnoreCase(
				Intent.ACTION_HEADSET_PLUG)) {
			FileLog.error("HeadsetActionReceiver", "I received broadcast");
			Bundle extras = intent.getExtras();
			// A missing "state" key yields 0 and is treated as an unplug.
			int state = extras.getInt("state");
			LinphoneManager lm = LinphoneManager.getInstance();
			FileLog.error("HeadsetActionReceiver",
					"I received ACTION_HEADSET_PLUG broadcast, state is " + state + " lm is " + lm + " InCallActivity.isVideoEnabled is " + InCallActivity.isVideoEnabled + " InCallActivity.isSpeakerEnabled is " + InCallActivity.isSpeakerEnabled);
			// With no LinphoneManager instance the broadcast is only logged.
			if (lm != null) {
				if (state == 1) {
					if (lm != null) {
						lm.disableSpeaker();
					}
				} else if (state == 0) {
					if (lm != null) {
						if (lm.speakerWasOn || InCallActivity.isVideoEnabled) {
							lm.enableSpeaker();
						}
					}
				}
			}
		}
	}
}
