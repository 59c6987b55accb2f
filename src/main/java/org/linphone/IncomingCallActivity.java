/*
 * Shows the screen for an incoming call from one of two sources: a live Linphone call in
 * IncomingReceived state, or a push-announced call described by LinphoneActivity's activity map
 * extra (keys such as "caller_number", "caller_name", "call", "action" and "status"). onResume
 * picks the source, fills in the caller name and avatar, and registers for call state changes and
 * a missed-call broadcast; onPause undoes both. Answer, decline, Back or Home, and the missed-call
 * broadcast each end in finish(). Declining goes through closeActivity, which either terminates
 * the SIP call or stops ringing and saves a call log built from the push data. Answering either
 * accepts the SIP call or places a new call whose text starts with "ANS-".
 */
package org.linphone;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welsanor.hkbu.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCall.State;
import org.linphone.core.LinphoneCallParams;
import org.linphone.core.LinphoneCore;
import org.linphone.mediastream.Log;

import unnamed.AvatarLoader;
import unnamed.CallLogManager;
import unnamed.CallStateListenerHolder;
import unnamed.CallUtils;
import unnamed.ContactDatabase;
import unnamed.LinphoneManager;
import unnamed.NetworkUtils;

/**
 * Activity displayed when a call is received.
 */
public class IncomingCallActivity extends Activity implements
		CallStateListenerHolder.CallStateListener {
	/**
	 * Set in onCreate and onResume, and cleared only in onDestroy when there is no push data and a
	 * core exists.
	 */
	private static IncomingCallActivity instance;
	private TextView callerNameView;
	private ImageView avatarView;
	private Button answerButton;
	private Button declineButton;
	private LinphoneCall currentCall;

	TextView gsmCallsWarning;
	/**
	 * Only used for logging; each path that finishes the activity sets it first.
	 */
	String finishReason = "1234";
	View muteButton;

	/**
	 * Only silences the ringing and hides the button, while the call itself stays pending.
	 */
	View.OnClickListener muteClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			LinphoneManager lm = LinphoneManager.getInstance();
			if (lm != null) {
				lm.stopRinging();
			}
			v.setVisibility(View.GONE);
		}
	};

	public static IncomingCallActivity getInstance() {
		return instance;
	}

	public static boolean isActive() {
		return instance != null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.hkbu_incoming_call);

		muteButton = findViewById(R.id.muteButton);
		// The mute button is optional in the layout, so it is wired only when present.
		if (muteButton != null) {
			muteButton.setOnClickListener(muteClickListener);
		}

		super.onCreate(savedInstanceState);
		instance = this;

		callerNameView = (TextView) findViewById(R.id.incoming_caller_name);
		avatarView = (ImageView) findViewById(R.id.incoming_avatar);
		gsmCallsWarning = (TextView) findViewById(R.id.gsmCallsWarning);

		answerButton = (Button) findViewById(R.id.answerButton);
		declineButton = (Button) findViewById(R.id.declineButton);

		// These flags let the window appear over the lock screen and wake the display for the
		// ringing call.
		getWindow()
				.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
						| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
						| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// While this screen is showing, the volume keys change the ring volume.
		setVolumeControlStream(AudioManager.STREAM_RING);
		
		instance = this;
		LinphoneManager.addListener(this);
		updateGsmWarning();

		LinphoneCore lc = LinphoneManager.getCore();
		if (lc != null) {
			// Takes the first call still in IncomingReceived. If none matches, currentCall keeps
			// whatever it held from an earlier resume.
			for (LinphoneCall call : CallUtils.getLinphoneCalls(lc)) {
				if (State.IncomingReceived == call.getState()) {
					currentCall = call;
					break;
				}
			}
		}

		// Finishes only when there is neither a SIP call nor a push request carrying an "action"
		// key.
		if (currentCall == null
				&& !LinphoneActivity.getInstance().getActivityMapExtra().containsKey("action")) {

			Log.e("Couldn't find incoming call");
			finishReason = "onResume";
			Log.e("finish called from: " + finishReason + " mCall is " + currentCall);
			finish();
		} else {
			// Push data, when present, takes priority for the caller details even if a SIP call
			// was also found.
			if (LinphoneActivity.getInstance().getActivityMapExtra().size() > 0) {
				String callerNumber = (String) LinphoneActivity.getInstance().getActivityMapExtra().get("caller_number");
				String callerName = (String) LinphoneActivity.getInstance().getActivityMapExtra().get("caller_name");

				// The caller's id is looked up in the contact database by phone number for the
				// current account, and the avatar is loaded from it.
				String callerSsoid = ContactDatabase
						.getInstance(this)
						.getSsoidByTel(
								HKBUService.getInstance().session
										.getAccountId(),
								callerNumber);

				AvatarLoader.loadAvatarWithPlaceholder(avatarView,
						HKBUService.toFullAddress(callerSsoid),
						R.drawable.uchat_incomingcall_avatar, false);
				callerNameView.setText(callerName);
			} else {
				// An empty map cannot contain "action", so reaching this branch means currentCall
				// was found above.
				LinphoneAddress address = currentCall.getRemoteAddress();

				String callerNumber = "";
				try {
					// Percent-escapes in the SIP user name are decoded. The number stays empty if
					// decoding throws.
					callerNumber = URLDecoder.decode(address.getUserName()
							.trim(), "UTF-8");
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}

				String callerSsoid = currentCall.getRemoteParams()
						.getCustomHeader("X-frSIP-HKBU-CALLER-SSOID");

				// The id sent in the caller's custom header is used first, and the contact
				// database is asked only when that header is absent.
				if (callerSsoid == null) {
					callerSsoid = ContactDatabase
							.getInstance(this)
							.getSsoidByTel(
									HKBUService.getInstance().session
											.getAccountId(),
									callerNumber);
				}

				AvatarLoader.loadAvatarWithPlaceholder(avatarView,
						HKBUService.toFullAddress(callerSsoid),
						R.drawable.uchat_incomingcall_avatar, false);

				// A caller that sends no display name is shown by its number.
				try {
					callerNameView.setText(address.getDisplayName() == null ? callerNumber
							: URLDecoder.decode(address.getDisplayName(), "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}

			// Registered only on this branch; onPause swallows the IllegalArgumentException thrown
			// when no registration happened.
			registerReceiver(missedCallReceiver,
					new IntentFilter("com.welsanor.hkbu.extra.gcm.incoming.missed"));
		}
	}


	/**
	 * Shows a warning while a GSM call is not idle. Only below API 16 does it also change the text
	 * and disable answering. Once GSM is idle it hides the warning and re-enables the answer
	 * button.
	 */
	public void updateGsmWarning() {
		if (!LinphoneManager.isGsmIdle()) {
			gsmCallsWarning.setVisibility(View.VISIBLE);
			if (Build.VERSION.SDK_INT < 16) {
				gsmCallsWarning.setText(R.string.reject_gsm_before_accepting);
				answerButton.setEnabled(false);
			}
		} else {
			gsmCallsWarning.setVisibility(View.GONE);
			answerButton.setEnabled(true);
		}

	}

	@Override
	protected void onPause() {
		super.onPause();

		// Removed on pause, so call state changes that happen while the activity is paused are not
		// delivered here.
		LinphoneManager.removeListener(this);
		try {
			unregisterReceiver(missedCallReceiver);
		} catch (IllegalArgumentException iae) {
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (LinphoneActivity.getInstance().getActivityMapExtra().size() == 0) {
			LinphoneCore lc = LinphoneManager.getCore();
			if (lc != null) {
				// The static instance is cleared only on this path, so isActive keeps returning
				// true after a destroy that had push data.
				instance = null;
				if (lc != null) {
					LinphoneCall[] calls = lc.getCalls();
					for (int i = 0; i < calls.length; i++) {

						if (calls[i].getState() == State.IncomingReceived) {
							break;
						}
					}
				}
				Log.e("finish called from: " + finishReason + " mCall is "
						+ currentCall);

			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {

		// Only Back or Home declines the call; other keys, such as the volume keys that change the
		// ring volume here, keep their default handling.
		if (keyCode != KeyEvent.KEYCODE_BACK && keyCode != KeyEvent.KEYCODE_HOME) {
			return super.onKeyDown(keyCode, event);
		}

		// For a push call, "status" is stored before closeActivity, which then builds the saved
		// call log from the same map.
		if (LinphoneActivity.getInstance()
				.isPushCallActive()) {
			LinphoneActivity.getInstance().getActivityMapExtra()
					.put("status", "Incoming");
		}

		// Back or Home declines the call before the default key handling runs.
		closeActivity("onkeydown");

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onCallStateChanged(LinphoneCall call, State state,
			String message) {
		// Only the end of the call shown here finishes the activity; other calls ending are
		// ignored.
		if (State.CallEnd == state && call == currentCall) {
			finishReason = "oncallstatechanged";

			Log.e("finish called from: " + finishReason + " mCall is "
					+ currentCall);
			finish();
		}

		if (state == State.StreamsRunning) {
			LinphoneCore lc = LinphoneManager.getCore();
			if (lc != null) {
				// Re-applies the current speaker setting once media streams start.
				lc.enableSpeaker(lc.isSpeakerEnabled());
			}
		}
	}

	/**
	 * With push data, it stops ringing, saves a call log built from the push map and clears the
	 * push call. Otherwise it terminates the SIP call. Both paths then drop the bundle extra from
	 * LinphoneActivity's intent and finish.
	 */
	private void closeActivity(String reason) {

		if (LinphoneActivity.getInstance().getActivityMapExtra().size() > 0) {
			LinphoneManager.getInstance().stopRinging();

			HKBUService.getInstance()
					.saveCallLog(
							CallLogManager
									.callLogFromPush(LinphoneActivity
											.getInstance().getActivityMapExtra()));

			LinphoneActivity.getInstance().clearPushCall();
		} else {
			terminateCurrentCall();
		}
		finishReason = reason;

		LinphoneActivity.getInstance().getIntent()
				.removeExtra("com.welsanor.megabox.broadcast.key.bundle");
		finish();
	}

	private void terminateCurrentCall() {
		LinphoneCore lc = LinphoneManager.getCore();
		if (lc != null) {
			lc.terminateCall(currentCall);
		}
	}

	private void acceptCall() {
		LinphoneCore lc = LinphoneManager.getCore();
		if (lc != null) {
			LinphoneCallParams param = lc.createDefaultCallParameters();
			// Video is offered only when every check holds. For example, a caller who offers video
			// while auto-accept is off is answered with audio only.
			if (currentCall != null
					&& currentCall.getRemoteParams() != null
					&& currentCall.getRemoteParams().getVideoEnabled()
					&& LinphoneManager.isRunning()
					&& LinphoneManager.getInstance().isAutoAcceptVideo()) {
				param.setVideoEnabled(true);
			} else {
				param.setVideoEnabled(false);
			}

			// Low bandwidth mode is requested whenever CallUtils does not judge the connection to
			// be high bandwidth.
			boolean low_bandwidth = !CallUtils.isHighBandwidthConnection(this);
			if (low_bandwidth) {
				param.enableLowBandwidth(true);
				Log.d("Low bandwidth enabled in call params");
			}

			// On failure the user only sees a toast, and answerCall still finishes this activity
			// afterwards.
			if (!LinphoneManager.getInstance().acceptCallWithParams(currentCall,
					param)) {
				Toast.makeText(this, R.string.couldnt_accept_call,
						Toast.LENGTH_LONG).show();
			} else if (LinphoneActivity.isInstantiated()) {
				final LinphoneCallParams remoteParams = currentCall
						.getRemoteParams();
				// Chooses the video screen by the same remote-video and auto-accept test, without
				// the isRunning check.
				if (remoteParams != null
						&& remoteParams.getVideoEnabled()
						&& LinphoneManager.getInstance()
								.isAutoAcceptVideo()) {
					LinphoneActivity.getInstance().startVideoActivity(
							currentCall);
				} else {
					LinphoneActivity.getInstance().startIncallActivity(
							currentCall);
				}
			}
		}
	}

	public void onDeclineClicked(View v) {

		if (LinphoneActivity.getInstance()
				.isPushCallActive()) {
			LinphoneActivity.getInstance().getActivityMapExtra()
					.put("status", "Incoming");
		}

		closeActivity("onDeclineClicked");
		Log.e("finish called from: " + finishReason + " mCall is " + currentCall);
	}

	public void onAnswerClicked(View v) {

		// Answering waits for the data prompt, so the status is set and the call answered only
		// after the user confirms.
		NetworkUtils.showDataPrompt(this, true, new NetworkUtils.Callback() {

			@Override
			public void onConfirm() {
				if (LinphoneActivity.getInstance()
						.isPushCallActive()) {
					LinphoneActivity.getInstance().getActivityMapExtra()
							.put("status", "Incoming");
				}

				answerCall();
			}
		});
	}

	private void answerCall() {
		// For a push call nothing is accepted here. Instead a call is placed whose text is "ANS-"
		// followed by the "call" value, so a value of "42" dials "ANS-42".
		if (LinphoneActivity.getInstance().getActivityMapExtra().size() > 0) {
			LinphoneManager.getInstance().stopRinging();
			LinphoneManager.DialInput input = new LinphoneManager.DialInput() {

				@Override
				public CharSequence getText() {
					return "ANS-"
							+ (String) LinphoneActivity.getInstance().getActivityMapExtra()
									.get("call");
				}

				@Override
				public String getDisplayedName() {
					return (String) LinphoneActivity.getInstance().getActivityMapExtra()
							.get("caller_name");
				}

			};
			LinphoneManager.getInstance().placeCall(input);
		} else {
			acceptCall();
		}

		// Both answer paths drop the bundle extra and finish this screen.
		LinphoneActivity.getInstance().getIntent()
				.removeExtra("com.welsanor.megabox.broadcast.key.bundle");
		finishReason = "onAnswerClicked";

		Log.e("finish called from: " + finishReason + " mCall is " + currentCall);
		finish();
	}

	private BroadcastReceiver missedCallReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missed-call broadcast closes the screen the same way a decline does, with its own
			// logged reason.
			closeActivity("GcmMissedReceiver");
		}
	};
}
