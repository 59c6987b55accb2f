/*
 * Shows the incoming conference-call screen for a group chat room and lets the user join or
 * decline. onCreate reads the caller, room and media type from the intent, looks up the room
 * through HKBUService and attaches a message listener to its chat, which onDestroy removes. The
 * listener closes the screen when this account itself posts a CONFERENCING or LEAVING state,
 * meaning the invitation was handled elsewhere. Answering pauses current calls, then either places
 * a SIP call to the room and posts CONFERENCING, or starts an AcquireAccountTask when not
 * registered. Declining posts LEAVING, stores a history entry and pauses calls.
 */
package com.welsanor.hkbu.chat.xmpp;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.welsanor.hkbu.R;

import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.linphone.HKBUService;
import org.linphone.core.LinphoneCall;
import org.linphone.setup.SetupActivity;
import org.linphone.ui.AddressText;

import unnamed.AcquireAccountTask;
import unnamed.CallActionExtension;
import unnamed.CallPacketExtension;
import unnamed.CallStateListenerHolder;
import unnamed.ChatDatabase;
import unnamed.MessageItem;
import unnamed.ChatRoom;
import unnamed.JidUtils;
import unnamed.LinphoneManager;
import unnamed.TextFormatter;

public class XMPPIncomingConferenceCallActivity extends XmppBaseIncomingCallActivity implements CallStateListenerHolder.CallStateListener {

    /**
     * Room JID from the intent; every groupchat reply goes to it, and it keys the history entries.
     */
    String room;
    /**
     * Inviter's JID, used only for the displayed name.
     */
    String caller;
    private TextView callerName;
    private ImageView avatar;

    private Button answerButton;
    private Button declineButton;
    private View waitingProgress;
    TextView gsmWarning;

    XMPPConnection connection;
    /**
     * Latest call-state extension: INITIATING after onCreate, then replaced by each one received
     * in the room or sent by this screen.
     */
    public CallPacketExtension callExtension;
    CallPacketExtension.CallType callMedia;
    private Handler handler;


    /**
     * Runs for each message in the room chat. The bare JID is taken from the resource part of the
     * sender address and compared with this account's bare JID. Exceptions are swallowed so a
     * malformed message cannot break the chat.
     */
    MessageListener messageListener = new MessageListener() {
        @Override
        public void processMessage(Message message) {
            try {
                Log.e("XMPPIncomingConferenceCallActivityCallStatusChanges", "got a packet");
                String from = message.getFrom();
                String fromBareJid = JidUtils.getBareJid(JidUtils.getResource(from));
                String selfBareJid = HKBUService.getBareJid();

                for (ExtensionElement pex : message.getExtensions()) {
                    if (pex != null && pex instanceof CallPacketExtension) {
                        callExtension = (CallPacketExtension) pex;
                        Log.e("XMPPIncomingConferenceCallActivityCallStatusChanges", "lastCallExtension.action is " + callExtension.state + " fromBareJid is  " + fromBareJid + " selfBareJid is " + selfBareJid);
                        if ((callExtension.state == CallPacketExtension.CallState.CONFERENCING || callExtension.state == CallPacketExtension.CallState.LEAVING) && fromBareJid.equals(selfBareJid)) {
                            Log.e("XMPPIncomingConferenceCallActivityCallStatusChanges", "finishing");
                            finishCall();
                        }
                    }
                }
            } catch (Throwable th) {
                //ignore
            }
        }

    };

    /**
     * Only stops the ringtone and hides the button; the invitation stays open.
     */
    public View.OnClickListener muteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            LinphoneManager manager = LinphoneManager.getInstance();
            if (manager != null) {
                manager.stopRinging();
            }
            v.setVisibility(View.GONE);
        }
    };
    /**
     * Room found in onCreate. Its chat carries the listener and is the channel for both the
     * CONFERENCING and LEAVING messages.
     */
    private ChatRoom conference;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.hkbu_incoming_call);
        waitingProgress = findViewById(R.id.waiting);
        connection = HKBUService.getXmppConnection();
        Intent intent = getIntent();
        caller = intent.getStringExtra("caller");
        room = intent.getStringExtra("room");
        // The room must be known to the service, because its chat is used on the next line.
        conference = HKBUService.getInstance().findRoom(room);
        conference.chat.addMessageListener(messageListener);

        // A ctype of 1, or no extra at all, gives AUDIO; any other value gives VIDEO.
        callMedia = intent.getIntExtra("ctype", 1) == 1 ? CallPacketExtension.CallType.AUDIO : CallPacketExtension.CallType.VIDEO;
        callExtension = new CallPacketExtension(CallPacketExtension.CallState.INITIATING, callMedia, caller);

        callerName = (TextView) findViewById(R.id.incoming_caller_name);
        avatar = (ImageView) findViewById(R.id.incoming_avatar);
        answerButton = (Button) findViewById(R.id.answerButton);
        declineButton = (Button) findViewById(R.id.declineButton);
        waitingProgress = findViewById(R.id.waiting);
        gsmWarning = (TextView) findViewById(R.id.gsmCallsWarning);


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
     * Callable from the chat listener's thread; finish runs on the handler's thread.
     */
    public void finishCall() {
        handler.post(finishRunnable);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Volume keys adjust the ring stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_RING);
        LinphoneManager.addListener(this);

        updateGsmState();

        callerName.setText(TextFormatter.getContactName(caller));
    }

    /**
     * Does nothing until LinphoneManager exists. When GSM is busy the warning is shown; only below
     * Jelly Bean is joining also blocked.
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
        // The room listener stays attached until onDestroy, so an own CONFERENCING or LEAVING
        // message still closes the screen while it is paused.
        LinphoneManager.removeListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (HKBUService.getInstance() != null) {
            HKBUService.getInstance().clearIncomingActivity();
        }
        conference.chat.removeMessageListener(messageListener);
        if (LinphoneManager.getCore() == null) {
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back or Home counts as a decline only while the core exists and is registered.
        if (LinphoneManager.getCore() != null && LinphoneManager.isRegistered() && (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME)) {
            leaveConference();
            // A lent account has its registration reset after leaving.
            if (HKBUService.getInstance().accountLent && LinphoneManager.isRegistered()) {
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
     * Posts LEAVING with an empty target to the room. A send failure is only logged; the history
     * entry is still stored and calls are still paused.
     */
    private void leaveConference() {
        Message message = new Message(room, Message.Type.groupchat);
        callExtension = new CallPacketExtension(CallPacketExtension.CallState.LEAVING, callMedia, "");
        message.setBody(TextFormatter.getMemberName(HKBUService.getOwnContact()) + " declined conference");
        message.addExtension(callExtension);
        try {
            conference.chat.sendMessage(message);
            Log.e("XMPPIncomingConferenceCall", "Leaving sent");
        } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
        }

        String id = HKBUService.generateMessageId();
        java.util.Date currentDate = new java.util.Date(System.currentTimeMillis());
        java.sql.Date sqlDate = new java.sql.Date(currentDate.getTime());
        CallActionExtension extension = new CallActionExtension(CallPacketExtension.CallState.LEAVING);
        MessageItem chatMessage = new MessageItem(id, false, room, sqlDate,
                extension.describeState(this, extension.state), extension);
        ChatDatabase.getInstance(this).saveMessage(chatMessage);
        HKBUService.getInstance().pauseAllCalls();
    }

    /**
     * Pauses existing calls before joining. Without registration an AcquireAccountTask is started
     * with this activity and the progress view.
     */
    private void answerConference() {
        waitingProgress.setVisibility(View.VISIBLE);
        HKBUService.getInstance().pauseAllCalls();
        if (LinphoneManager.isRegistered()) {
            Log.e("XMMPIncomingConferenceCall", "sending accept and waiting");
            sendAccept(false);
        } else {
            Log.e("XMMPIncomingConferenceCall", "acquiring, sending accept and waiting");
            acquireAndSend();
        }
    }


    /**
     * Example: if the room's local part is team, the number dialed is IMConference-team. The room
     * name from ChatDatabase, when present, becomes the displayed name. The SIP call is placed
     * only while registered, but joinConference and finish always run.
     */
    public void sendAccept(boolean isIMCall) {
        String numberToCall;
        numberToCall = "IMConference-" + JidUtils.getLocalPart(room);
        Log.e("XMMPIncomingConferenceCall", "in call method numberToCall is " + numberToCall);
        AddressText addressText = new AddressText(this, null);
        addressText.setText(numberToCall);
        // This local variable hides the field and serves only as the display-name source; the room
        // chat comes from the field.
        ChatRoom conference = ChatDatabase.getInstance(this).getRoom(room);
        if (conference != null && conference.roomName != null) {
            addressText.setDisplayedName(conference.roomName);
        }
        if (LinphoneManager.isRegistered()) {
            LinphoneManager.getInstance().placeCallWithOptions(addressText, isIMCall, true);
        }
        joinConference();
        finish();
    }

    /**
     * Registers this activity with the service and posts CONFERENCING to the room, with
     * sipUsername as the target. The generated id becomes the history entry id. If the send fails,
     * the screen closes and no entry is stored.
     */
    public void joinConference() {
        HKBUService.getInstance().setIncomingActivity(this);
        String message = TextFormatter.getMemberName(HKBUService.getOwnContact()) + " joined conference";
        Message answerReply = new Message(room, Message.Type.groupchat);
        callExtension = new CallPacketExtension(CallPacketExtension.CallState.CONFERENCING, callMedia, SetupActivity.sipUsername);
        answerReply.setBody(message);
        answerReply.addExtension(callExtension);
        String messageId = HKBUService.generateMessageId();
        try {
            conference.chat.sendMessage(answerReply);
            Log.e("XMPPIncomingConferenceCall", "Confrencing sent");
        } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
            finish();
            return;
        }

        java.util.Date currentDate = new java.util.Date(System.currentTimeMillis());
        java.sql.Date sqlDate = new java.sql.Date(currentDate.getTime());
        CallActionExtension extension = new CallActionExtension(CallPacketExtension.CallState.CONFERENCING);
        MessageItem chatMessage = new MessageItem(messageId, false, room, sqlDate,
                extension.describeState(this, extension.state), extension);
        ChatDatabase.getInstance(this).saveMessage(chatMessage);
    }

    /**
     * Starts account acquisition with this activity and the progress view.
     */
    private void acquireAndSend() {
        Log.e("XMMPIncomingConferenceCall", "AcquireAndSend starting");
        new AcquireAccountTask(this, waitingProgress).execute();
    }


    /**
     * Posts LEAVING, stores the history entry, then closes the screen.
     */
    public void onDeclineClicked(View view) {
        leaveConference();
        finish();
    }

    /**
     * Disabled after one press so the room is not joined twice.
     */
    public void onAnswerClicked(View b) {
        answerConference();
        answerButton.setEnabled(false);
    }
}
