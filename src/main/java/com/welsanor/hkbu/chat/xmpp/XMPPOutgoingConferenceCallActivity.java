/*
 * Starts a conference call for a group chat. onCreate looks up the multi-user room for the JID in
 * the "caller" extra and closes when there is none. Otherwise it sets up the in-progress UI,
 * registers with the service, and either starts the call (when Linphone is registered) or runs
 * AcquireAccountTask. startConferenceCall dials "IMConference-" plus the room JID's local part,
 * posts an INITIATING groupchat invitation through the room, logs it and closes. Cancelling or
 * rejecting only writes a CANCELED entry to the local chat database and closes, without sending a
 * stanza.
 */
package com.welsanor.hkbu.chat.xmpp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.welsanor.hkbu.R;

import java.sql.Date;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.linphone.HKBUService;
import org.linphone.core.LinphoneCall;
import org.linphone.ui.AddressText;
import org.linphone.ui.AvatarWithShadow;

import unnamed.AcquireAccountTask;
import unnamed.CallActionExtension;
import unnamed.CallPacketExtension;
import unnamed.CallStateListenerHolder;
import unnamed.ChatDatabase;
import unnamed.ChatRoom;
import unnamed.FeaturePermissions;
import unnamed.JidUtils;
import unnamed.LinphoneManager;
import unnamed.MessageItem;
import unnamed.TextFormatter;

public class XMPPOutgoingConferenceCallActivity extends Activity implements CallStateListenerHolder.CallStateListener, View.OnClickListener {

    String pin = "1234";
    ChatDatabase messageStore;
    CallPacketExtension.CallType callType;

    /**
     * JID of the conference room, read from the intent's "caller" extra. It is used for the room
     * lookup, the invitation recipient, the dial address and the local chat records.
     */
    String caller;
    XMPPConnection connection;
    private TextView callerNameView;
    private TextView callerNumberView;
    private AvatarWithShadow avatarView;
    public ImageView rejectButton;
    public ImageView incomingCallIcon;
    public AnimationDrawable ringAnimation;
    private Typeface typeface;
    private Handler mHandler;

    /**
     * Multi-user chat found by the service for caller. onCreate returns early when it is null, so
     * later methods can assume it is set.
     */
    ChatRoom conferenceRoom;

    boolean callEnded = false;

    Runnable finishRunnable = new Runnable() {
        @Override
        public void run() {
            finish();
        }
    };

    FeaturePermissions permissions;

    TextView gsmWarningView;

    /**
     * Built in onCreate with INITIATING state. A "ctype" of 2 gives VIDEO and anything else gives
     * AUDIO, unlike callType, where anything but 1 is VIDEO.
     */
    public CallPacketExtension callExtension;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.xmpp_outgoing);

        connection = HKBUService.getXmppConnection();
        messageStore = ChatDatabase.getInstance(this);


        Intent caller_info = getIntent();
        this.caller  = caller_info.getStringExtra("caller");

        // Requires a multi-user chat for the caller JID. Without one, the screen closes before any
        // view setup (after the required super.onCreate).
        conferenceRoom = HKBUService.getInstance().findRoom(caller);
        if (conferenceRoom == null) {
            super.onCreate(savedInstanceState);
            finish();
            return;
        }
        int ct = caller_info.getIntExtra("ctype",1);
        // The default ctype of 1 gives AUDIO; every other value gives VIDEO. The invitation sent
        // later carries this type.
        this.callType = ct == 1? CallPacketExtension.CallType.AUDIO : CallPacketExtension.CallType.VIDEO;

        // All text views on this screen use the font loaded from the assets file "arial.ttf".
        typeface = Typeface.createFromAsset(getResources().getAssets(), "arial.ttf");
        this.callerNameView = (TextView) findViewById(R.id.incoming_caller_name);
        this.callerNameView.setTypeface(typeface);
        this.callerNameView.setSelected(true);
        this.callerNumberView = (TextView) findViewById(R.id.incoming_caller_number);
        this.callerNumberView.setTypeface(typeface);
        this.callerNumberView.setSelected(true);
        this.permissions = HKBUService.getInstance().getPermissions();
        TextView fromView = (TextView) findViewById(R.id.incomingText);
        // The incomingText view is optional in the layout and gets the font only if it is present.
        if (fromView != null) {
            fromView.setTypeface(typeface);
        }

        this.avatarView = (AvatarWithShadow) findViewById(R.id.incoming_picture);
        this.incomingCallIcon = (ImageView)findViewById(R.id.incomingCall);
        gsmWarningView = (TextView)findViewById(R.id.gsmCallsWarning);
        gsmWarningView.setVisibility(View.GONE);



        this.rejectButton = (ImageView) findViewById(R.id.rejectCall);
        rejectButton.setOnClickListener(this);
        this.getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
        );

        super.onCreate(savedInstanceState);

        mHandler = new Handler();

        callExtension = new CallPacketExtension(CallPacketExtension.CallState.INITIATING,ct == 2? CallPacketExtension.CallType.VIDEO:CallPacketExtension.CallType.AUDIO,"");
        // Registers with the service before the call starts, so the service holds this screen
        // while AcquireAccountTask runs.
        HKBUService.getInstance().setOutgoingConferenceActivity(this);

        // When Linphone is not registered yet, this screen stays open while AcquireAccountTask
        // runs.
        if ((LinphoneManager.isRegistered())){
            startConferenceCall(false);
        }else{
            new AcquireAccountTask(XMPPOutgoingConferenceCallActivity.this, null).execute();

        }


    }




    @Override
    protected void onResume() {
        super.onResume();
        setVolumeControlStream(AudioManager.STREAM_RING);
        LinphoneManager.addListener(this);
        // The call_in_progress drawable must be an AnimationDrawable for this cast to work. The
        // animation is replaced and restarted on every resume and stopped in onDestroy.
        Drawable drawable = getResources().getDrawable(R.drawable.call_in_progress);
        incomingCallIcon.setImageDrawable(drawable);
        ringAnimation = (AnimationDrawable) drawable;
        ringAnimation.start();
        callerNameView.setText(TextFormatter.getContactName(caller));

    }

    @Override
    protected void onPause() {
        super.onPause();
        LinphoneManager.removeListener(this);


    }




    /**
     * ringAnimation is still null here if onCreate returned early or onResume never ran, so it is
     * checked before stop().
     */
    protected void onDestroy() {
        super.onDestroy();
        if (HKBUService.getInstance() != null){
            HKBUService.getInstance().clearOutgoingActivity();
        }
        if (ringAnimation != null){
            ringAnimation.stop();
        }

    }





    /**
     * Back or Home cancels only when a Linphone core exists and is registered, and the key then
     * falls through to the default handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((LinphoneManager.getCore() != null) && ((LinphoneManager.isRegistered()))) {
            if ((keyCode == KeyEvent.KEYCODE_BACK) || (keyCode == KeyEvent.KEYCODE_HOME)) {
                cancelCall();
                finish();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onCallStateChanged(LinphoneCall call, LinphoneCall.State state, String message) {

    }

    /**
     * Writes only a local CANCELED entry under the room JID and closes the screen. No stanza goes
     * to the room.
     */
    private void cancelCall(){
        String messageUid = HKBUService.generateMessageId();
        CallActionExtension extension = new CallActionExtension(CallPacketExtension.CallState.CANCELED);
        Date timeStamp = new Date(System.currentTimeMillis());
        MessageItem messageItem = new MessageItem(messageUid, false, caller, timeStamp,extension.describeState(this, extension.state),extension);
        messageStore.saveMessage(messageItem);
        finish();

    }

    /**
     * Sends a groupchat-type message with an INITIATING CallPacketExtension through the room's
     * chat object. The stanza and the local record share messageUid. Send errors are thrown to the
     * caller, so a failed send leaves no local record.
     */
    private void sendConferenceInvite() throws XMPPException, SmackException.NotConnectedException {
        Message callRequestMessage = new Message(caller, Message.Type.groupchat);
        String message = null;
        CallActionExtension extension = new CallActionExtension(CallPacketExtension.CallState.INITIATING);

        CallPacketExtension requestExtension = new CallPacketExtension(CallPacketExtension.CallState.INITIATING, this.callType, "");

        callRequestMessage.addExtension(requestExtension);
        message = "Incoming Call from " + TextFormatter.getMemberName(HKBUService.getOwnContact());
        callRequestMessage.setBody(message);
        String messageUid = HKBUService.generateMessageId();
        callRequestMessage.setPacketID(messageUid);

        conferenceRoom.chat.sendMessage(callRequestMessage);




        message = "Calling " + TextFormatter.getGroupName(conferenceRoom);

        Date timeStamp = new Date(System.currentTimeMillis());

        MessageItem messageItem = new MessageItem(messageUid, false, caller, timeStamp,extension.describeState(this, extension.state),extension);
        messageStore.saveMessage(messageItem);
    }

    /**
     * Public entry point for declining from this screen; cancelCall already finishes the activity.
     */
    public void rejectCall() {

        cancelCall();
        finish();
    }

    @Override
    public void onClick(View view) {

        int id = view.getId();
        if (id == R.id.rejectCall) {
            rejectCall();


        }

    }


    /**
     * For a room JID "room@host" the dial address is "IMConference-room". When Linphone is not
     * registered this method does nothing and the screen stays open.
     */
    public void startConferenceCall(boolean isMuted) {
        AddressText mAddress;

        String numberToCall = "IMConference-" + JidUtils.getLocalPart(caller);
        Log.e("XMPPOutgoingCall","in call method numberToCall is " + numberToCall);


        mAddress = new AddressText(XMPPOutgoingConferenceCallActivity.this, null);
        mAddress.setText(numberToCall);


        if (LinphoneManager.isRegistered()) {
            LinphoneManager.getInstance().placeCallWithOptions(mAddress, isMuted, true);
            // The invitation is sent only after the SIP call has been placed. Invitation failures
            // are printed and the screen closes anyway.
            try {
                sendConferenceInvite();
            } catch (XMPPException e) {
                e.printStackTrace();
            } catch (SmackException.NotConnectedException e) {
                e.printStackTrace();
            }
            finish();
        }
    }
}
