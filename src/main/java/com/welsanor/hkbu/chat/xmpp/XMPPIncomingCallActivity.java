/*
 * Shows the incoming one-to-one call screen for an XMPP call offer. It lets the user answer or
 * decline, and sends that choice back to the caller as messages that carry a call-state extension.
 * onCreate reads the caller JID and media type from the intent. onResume attaches a stanza
 * listener for messages from the caller or from this account, registers with LinphoneManager, and,
 * if the service already holds a SIP number, answers at once and closes. The listener closes the
 * screen when another device of the same account answers or the caller cancels. Answering and
 * declining both store a history entry in ChatDatabase.
 */
package com.welsanor.hkbu.chat.xmpp;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welsanor.hkbu.R;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.FromMatchesFilter;
import org.jivesoftware.smack.filter.OrFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Stanza;
import org.linphone.HKBUService;
import org.linphone.core.LinphoneCall;
import org.linphone.setup.SetupActivity;

import unnamed.AcquireAccountTask;
import unnamed.AvatarLoader;
import unnamed.CallActionExtension;
import unnamed.CallPacketExtension;
import unnamed.CallStateListenerHolder;
import unnamed.ChatDatabase;
import unnamed.MessageItem;
import unnamed.JidUtils;
import unnamed.LinphoneManager;
import unnamed.NetworkUtils;
import unnamed.OutgoingExtension;
import unnamed.TextFormatter;

public class XMPPIncomingCallActivity extends XmppBaseIncomingCallActivity implements CallStateListenerHolder.CallStateListener {

    /**
     * Caller JID from the "caller" intent extra; it is the recipient of every reply, part of the
     * stanza filter, and the sender whose CANCELED state closes the screen.
     */
    private String callerJid;
    private TextView callerName;
    private ImageView avatar;

    private Button answerButton;
    private Button declineButton;
    private ProgressBar waitingProgress;
    /**
     * Shown while a GSM call is active; see updateGsmState.
     */
    TextView gsmWarning;

    private XMPPConnection connection;
    /**
     * Latest call-state extension: DIALING after onCreate, then replaced by each
     * CallPacketExtension the listener receives and by the REJECTED or ANSWERED extension this
     * screen sends.
     */
    public CallPacketExtension callExtension;
    /**
     * Media type from the intent; sendAccept may downgrade it to AUDIO before answering.
     */
    private CallPacketExtension.CallType callMedia;
    /**
     * Created in onCreate on the main thread, so finishCall can post finish from the listener
     * thread.
     */
    private Handler handler;

    View muteButton;

    /**
     * Runs for each stanza that passes the onResume filter. A first pass decides whether the
     * message is an echo; a second pass acts on the call state. A non-Message stanza makes the
     * cast throw, and the catch drops it.
     */
    PacketListener packetListener = new PacketListener() {
        @Override
        public void processPacket(Stanza packet) {
            try {
                Message message = (Message) packet;
                String from = message.getFrom();
                String fromBareJid = JidUtils.getBareJid(from);
                // Stays true unless an OutgoingExtension comes from another resource of this
                // account, so an ANSWERED state sent by the caller itself never closes the screen.
                boolean outgoing = true;
                for (ExtensionElement pex : message.getExtensions()) {
                    if (pex != null && pex instanceof OutgoingExtension) {

                        // A copy from this exact full JID is this client's own message and is
                        // ignored entirely.
                        if (from.equals(HKBUService.getFullJidWithResource())) {
                            // sent by this client itself
                            return;
                        } else if (fromBareJid.equals(HKBUService.getBareJid())) {
                            // sent by another resource of the same account
                            outgoing = false;
                        }
                    }
                }

                for (ExtensionElement pex : message.getExtensions()) {
                    if (pex != null && pex instanceof CallPacketExtension) {
                        callExtension = (CallPacketExtension) pex;
                        // Example: a stanza from me@host/tablet (own bare JID me@host) with an
                        // OutgoingExtension and ANSWERED means another device took the call, so
                        // the screen closes. CANCELED closes it only when the sender's bare JID is
                        // the caller.
                        if ((!outgoing && callExtension.state == CallPacketExtension.CallState.ANSWERED)
                                ||
                                (fromBareJid.equals(callerJid) && callExtension.state == CallPacketExtension.CallState.CANCELED)) {
                            finishCall();
                        }
                    }
                }
            } catch (final Throwable th) {
            }
        }
    };

    /**
     * Only stops the ringtone and hides the button; the call stays pending.
     */
    View.OnClickListener muteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            LinphoneManager manager = LinphoneManager.getInstance();
            if (manager != null) {
                manager.stopRinging();
            }
            v.setVisibility(View.GONE);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Keeps the screen on while ringing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.hkbu_incoming_call);
        connection = HKBUService.getXmppConnection();
        Intent intent = getIntent();
        callerJid = intent.getStringExtra("caller");

        // A ctype of 1, or no extra at all, gives AUDIO; any other value gives VIDEO.
        callMedia = intent.getIntExtra("ctype", 1) == 1 ? CallPacketExtension.CallType.AUDIO : CallPacketExtension.CallType.VIDEO;
        callExtension = new CallPacketExtension(CallPacketExtension.CallState.DIALING, callMedia, callerJid);

        callerName = (TextView) findViewById(R.id.incoming_caller_name);
        avatar = (ImageView) findViewById(R.id.incoming_avatar);
        gsmWarning = (TextView) findViewById(R.id.gsmCallsWarning);
        answerButton = (Button) findViewById(R.id.answerButton);
        declineButton = (Button) findViewById(R.id.declineButton);

        waitingProgress = (ProgressBar) findViewById(R.id.waiting);

        muteButton = findViewById(R.id.muteButton);

        // findViewById returns null when the layout has no such view, so the listener is attached
        // only when the button exists.
        if (muteButton != null) {
            muteButton.setOnClickListener(muteClickListener);
        }

        Window window = this.getWindow();
        // Lets the screen show over the lock screen and wake the device.
        int flags = WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
        window.addFlags(flags);

        handler = new Handler();
    }

    Runnable finishRunnable = new Runnable() {
        @Override
        public void run() {
            finish();
        }
    };

    /**
     * Callable from any thread; the actual finish runs on the handler's thread.
     */
    public void finishCall() {
        handler.post(finishRunnable);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // With the resource ignored, the filter admits the caller and every resource of this
        // account, which the multi-device ANSWERED check needs.
        OrFilter filter =
                new OrFilter(new FromMatchesFilter(callerJid, true),
                        new FromMatchesFilter(HKBUService.getBareJid(), true));
        connection.addAsyncStanzaListener(packetListener, filter);
        // Volume keys adjust the ring stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_RING);
        LinphoneManager.addListener(this);

        updateGsmState();

        AvatarLoader.loadAvatar(avatar, callerJid, false);
        callerName.setText(TextFormatter.getContactName(callerJid));

        // With a SIP number already held, the call is accepted without user action and the screen
        // closes even if sending fails.
        if (HKBUService.getInstance().sipNumber != null) {
            Log.e("XMMPIncomingCall", "sending accept and waiting");
            try {
                sendAccept(false);
            } catch (SmackException.NotConnectedException e) {
                e.printStackTrace();
            }
            finish();
        }
    }

    /**
     * Does nothing until LinphoneManager exists. When GSM is busy the warning is shown; only below
     * Jelly Bean is answering also blocked, with a prompt to reject the GSM call first.
     */
    public void updateGsmState() {
        LinphoneManager manager = LinphoneManager.getInstance();

        if (manager == null) {
            return;
        }

        if (LinphoneManager.isGsmIdle()) {
            gsmWarning.setVisibility(View.GONE);
            answerButton.setEnabled(true);
        } else {
            gsmWarning.setVisibility(View.VISIBLE);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                gsmWarning.setText(R.string.reject_gsm_before_accepting);
                answerButton.setEnabled(false);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Undoes the two registrations made in onResume.
        connection.removePacketListener(packetListener);
        LinphoneManager.removeListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with setIncomingActivity in sendAccept.
        if (HKBUService.getInstance() != null) {
            HKBUService.getInstance().clearIncomingActivity();
        }
        if (LinphoneManager.getCore() == null) {
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back or Home counts as a decline only while the core exists and is registered; otherwise
        // the key gets default handling.
        if (LinphoneManager.getCore() != null && LinphoneManager.isRegistered() && (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME)) {
            try {
                rejectCall();
            } catch (SmackException.NotConnectedException e) {
                e.printStackTrace();
            }
            // A lent account has its registration reset once the call is declined.
            if (HKBUService.getInstance().accountLent && LinphoneManager.isRunning()) {
                LinphoneManager.getInstance().resetRegistration();
            }
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onCallStateChanged(LinphoneCall call, LinphoneCall.State state, String message) {
    }

    /**
     * Sends REJECTED with an empty target to the caller, then stores a history entry and pauses
     * all calls. If sending throws NotConnectedException, nothing is stored and no calls are
     * paused.
     */
    private void rejectCall() throws SmackException.NotConnectedException {
        Message message = new Message(callerJid, Message.Type.normal);
        callExtension = new CallPacketExtension(CallPacketExtension.CallState.REJECTED, callMedia, "");
        message.setBody(TextFormatter.getMemberName(HKBUService.getOwnContact()) + " declined call");
        message.addExtension(callExtension);
        connection.sendPacket(message);

        String id = HKBUService.generateMessageId();
        java.util.Date currentDate = new java.util.Date(System.currentTimeMillis());
        java.sql.Date sqlDate = new java.sql.Date(currentDate.getTime());
        CallActionExtension extension = new CallActionExtension(CallPacketExtension.CallState.REJECTED);
        MessageItem chatMessage = new MessageItem(id, false, callerJid, sqlDate,
                extension.describeState(this, extension.state), extension);
        ChatDatabase.getInstance(this).saveMessage(chatMessage);
        HKBUService.getInstance().pauseAllCalls();
    }

    /**
     * Shows the progress bar. Without a SIP number, an AcquireAccountTask is started with this
     * activity and the progress bar instead of answering now.
     */
    private void acceptCall() throws SmackException.NotConnectedException {
        waitingProgress.setVisibility(View.VISIBLE);
        if (HKBUService.getInstance().sipNumber != null) {
            Log.e("XMMPIncomingCall", "sending accept and waiting");
            sendAccept(false);
        } else {
            Log.e("XMMPIncomingCall", "acquiring, sending accept and waiting");
            acquireAndSend();
        }
    }


    /**
     * The answer goes out twice with one packet id: once to the caller, and once to this account's
     * bare JID so its other devices close their screens. The call target is "IMCallTarget-" plus
     * sipUsername for IM calls, otherwise the service's SIP number.
     */
    public void sendAccept(boolean isIMCall) throws SmackException.NotConnectedException {
        HKBUService.getInstance().setIncomingActivity(this);
        String message = TextFormatter.getMemberName(HKBUService.getOwnContact()) + " answered call";
        String messageId = HKBUService.generateMessageId();
        Message answerReply = new Message(callerJid, Message.Type.normal);
        answerReply.setPacketID(messageId);

        String callTarget;
        if (isIMCall) {
            callTarget = "IMCallTarget-" + SetupActivity.sipUsername;
        } else {
            callTarget = HKBUService.getInstance().sipNumber;
        }

        SharedPreferences userPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean enableVideoInCall = userPrefs.getBoolean(getResources().getString(R.string.settings_enable_video_in_call), true);
        // && binds before ||, so the answer falls back to audio when permissions exist and forbid
        // video, or whenever the user setting is off, even with null permissions. Video codecs are
        // then disabled as well.
        if (HKBUService.getInstance().getPermissions() != null && !HKBUService.getInstance().getPermissions().isVideoCallAllowed || !enableVideoInCall) {
            callMedia = CallPacketExtension.CallType.AUDIO;
            LinphoneManager.getInstance().setVideoCodecsEnabled(false);
        }

        callExtension = new CallPacketExtension(CallPacketExtension.CallState.ANSWERED, callMedia, callTarget);
        answerReply.setBody(message);
        answerReply.addExtension(callExtension);
        connection.sendPacket(answerReply);

        // copy for the other resources of this account
        answerReply = new Message(HKBUService.getBareJid(), Message.Type.normal);
        answerReply.addExtension(callExtension);
        // Naming the caller here makes the other devices' listeners treat this copy as coming from
        // another resource, set outgoing to false, and close on ANSWERED.
        answerReply.addExtension(new OutgoingExtension(callerJid));
        answerReply.setPacketID(messageId);
        answerReply.setBody(message);
        connection.sendPacket(answerReply);

        java.util.Date currentDate = new java.util.Date(System.currentTimeMillis());
        java.sql.Date sqlDate = new java.sql.Date(currentDate.getTime());
        CallActionExtension extension = new CallActionExtension(CallPacketExtension.CallState.ANSWERED);
        MessageItem chatMessage = new MessageItem(messageId, false, callerJid, sqlDate,
                extension.describeState(this, extension.state), extension);
        // Reached only if both sends succeed; a NotConnectedException skips the history entry.
        ChatDatabase.getInstance(this).saveMessage(chatMessage);
    }

    private void acquireAndSend() {
        Log.e("XMMPIncomingCall", "AcquireAndSend starting");
        new AcquireAccountTask(this, waitingProgress).execute();
    }


    /**
     * A failed send is only logged; the screen closes anyway.
     */
    public void onDeclineClicked(View view) {
        try {
            rejectCall();
        } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
        }
        finish();
    }

    /**
     * Answers only after the user confirms the data prompt. The button is disabled afterwards even
     * if accepting threw, so it cannot be pressed twice.
     */
    public void onAnswerClicked(final View b) {
        NetworkUtils.showDataPrompt(this, true, new NetworkUtils.Callback() {
            @Override
            public void onConfirm() {
                try {
                    acceptCall();
                } catch (SmackException.NotConnectedException e) {
                    e.printStackTrace();
                }
                answerButton.setEnabled(false);
            }
        });
    }
}
