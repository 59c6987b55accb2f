package org.linphone;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.welsanor.hkbu.R;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;

import unnamed.AudioCallFragment;
import unnamed.CallStateListenerHolder;
import unnamed.LinphoneManager;

/**
 * The screen of a running call: it hosts the audio call fragment, shows whom the call is with and
 * its state, and offers hang-up, speaker and microphone. It closes when no call is left.
 */
public class InCallActivity extends FragmentActivity implements CallStateListenerHolder.CallStateListener, View.OnClickListener {

    /** The current call has video. */
    public static boolean isVideoEnabled;
    /** The speaker is on. */
    public static boolean isSpeakerEnabled;

    private AudioCallFragment audioCallFragment;
    private TextView statusView;
    private Button speakerButton;
    private Button microButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.incall);
        statusView = (TextView) findViewById(R.id.incallStatus);
        speakerButton = (Button) findViewById(R.id.incallSpeaker);
        microButton = (Button) findViewById(R.id.incallMicro);
        findViewById(R.id.incallHangUp).setOnClickListener(this);
        speakerButton.setOnClickListener(this);
        microButton.setOnClickListener(this);
        isVideoEnabled = getIntent().getBooleanExtra("VideoEnabled", false);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.incallFragmentContainer, new AudioCallFragment()).commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        LinphoneManager.addListener(this);
        LinphoneCore lc = LinphoneManager.getCore();
        if (lc == null || lc.getCallsNb() == 0) {
            finish();
            return;
        }
        refreshCallStatus();
    }

    @Override
    protected void onPause() {
        LinphoneManager.removeListener(this);
        super.onPause();
    }

    /** Binds the audio call fragment. */
    public void bindAudioCallFragment(AudioCallFragment fragment) {
        audioCallFragment = fragment;
    }

    /** Shows the current call and the state of the speaker and microphone. */
    public void refreshCallStatus() {
        LinphoneCore lc = LinphoneManager.getCore();
        if (lc == null || statusView == null) {
            return;
        }
        LinphoneCall call = lc.getCurrentCall();
        if (call == null && lc.getCallsNb() > 0) {
            call = lc.getCalls()[0];
        }
        if (call != null) {
            String name = call.getRemoteAddress().getDisplayName();
            statusView.setText((name != null ? name : call.getRemoteAddress().getUserName()) + " - " + call.getState());
            isVideoEnabled = call.getCurrentParamsCopy().getVideoEnabled();
        }
        isSpeakerEnabled = lc.isSpeakerEnabled();
        speakerButton.setSelected(isSpeakerEnabled);
        microButton.setSelected(lc.isMicMuted());
    }

    @Override
    public void onClick(View v) {
        LinphoneCore lc = LinphoneManager.getCore();
        if (lc == null) {
            finish();
            return;
        }
        int id = v.getId();
        if (id == R.id.incallHangUp) {
            LinphoneCall call = lc.getCurrentCall();
            if (call != null) {
                lc.terminateCall(call);
            } else {
                lc.terminateAllCalls();
            }
        } else if (id == R.id.incallSpeaker) {
            LinphoneManager manager = LinphoneManager.getInstance();
            if (lc.isSpeakerEnabled()) {
                manager.disableSpeaker();
            } else {
                manager.enableSpeaker();
            }
        } else if (id == R.id.incallMicro) {
            lc.muteMic(!lc.isMicMuted());
        }
        refreshCallStatus();
    }

    @Override
    public void onCallStateChanged(LinphoneCall call, LinphoneCall.State state, String message) {
        LinphoneCore lc = LinphoneManager.getCore();
        if (state == LinphoneCall.State.CallReleased && (lc == null || lc.getCallsNb() == 0)) {
            finish();
            return;
        }
        refreshCallStatus();
    }
}
