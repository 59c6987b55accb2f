/*
 * Runs the caller's side of a one-to-one call over XMPP. onCreate reads the peer JID and call type
 * from the intent, registers this screen with the service, sends a DIALING call request and logs
 * it in the local chat database. While the screen is resumed, a packet listener filtered on the
 * peer reads call extensions. REJECTED closes the screen. ANSWERED takes the extension's content
 * as the SIP address and places the call through LinphoneManager, either at once or through
 * AcquireAccountTask. The cancel button or the back key sends a CANCELED stanza, logs it and
 * closes the screen; work started from the packet thread is posted to mHandler.
 */
package com.welsanor.hkbu.chat.xmpp;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.welsanor.hkbu.R;

import java.sql.Date;
import java.util.Collection;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.FromMatchesFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Stanza;
import org.linphone.HKBUService;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.linphone.ui.AddressText;

import unnamed.AcquireAccountTask;
import unnamed.CallActionExtension;
import unnamed.CallPacketExtension;
import unnamed.CallStateListenerHolder;
import unnamed.ChatDatabase;
import unnamed.FeaturePermissions;
import unnamed.JidUtils;
import unnamed.LinphoneManager;
import unnamed.MessageItem;
import unnamed.TextFormatter;

public class XMPPOutgoingCallActivity extends Activity implements CallStateListenerHolder.CallStateListener, View.OnClickListener {

    /**
     * SIP address to dial, copied from the content of an ANSWERED extension; placeCallRunnable
     * reads it.
     */
    String numberToCall;
    ChatDatabase messageStore;
    CallPacketExtension.CallType callType;
    /**
     * Peer JID from the intent's "caller" extra. It is the stanza recipient, the packet filter's
     * source and the key for local chat records, and it must be a bare JID to pass the equality
     * check in the listener.
     */
    String caller;
    XMPPConnection connection;
    private TextView callerNameView;
    private ImageView avatarView;
    private Button cancelButton;
    private Handler mHandler;
    /**
     * Written by placeCall just before it posts placeCallRunnable, which passes it on to
     * placeCallWithOptions.
     */
    private boolean muted;

    boolean callEnded = false;

    /**
     * finish() goes through this runnable so the packet-listener thread can close the screen on
     * the handler's thread instead of calling finish() directly.
     */
    Runnable finishRunnable = new Runnable() {
        @Override
        public void run() {
            finish();
        }
    };

    FeaturePermissions permissions;

    TextView gsmWarningView;

    /**
     * Last CallPacketExtension received from the peer. It stays null until one arrives, which is
     * why placeCallRunnable checks it before it chooses codecs.
     */
    public CallPacketExtension callExtension;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.hkbu_outgoing_call);

        connection = HKBUService.getXmppConnection();
        messageStore = ChatDatabase.getInstance(this);


        Intent caller_info = getIntent();
        this.caller  = caller_info.getStringExtra("caller");
        // The "ctype" extra defaults to 1. The value 1 gives AUDIO and any other value gives
        // VIDEO, so 2 and 3 both give VIDEO here.
        int ct = caller_info.getIntExtra("ctype",1);
        this.callType = ct == 1? CallPacketExtension.CallType.AUDIO : CallPacketExtension.CallType.VIDEO;

        this.avatarView = (ImageView) findViewById(R.id.calling_to_avatar);
        this.callerNameView = (TextView) findViewById(R.id.caller_name);
        this.cancelButton = (Button) findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(this);
        this.permissions = HKBUService.getInstance().getPermissions();
        gsmWarningView = (TextView)findViewById(R.id.gsmCallsWarning);
        gsmWarningView.setVisibility(View.GONE);
        // Turns the screen on and shows this screen over the keyguard, so a locked device still
        // shows the calling screen.
        this.getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
        );

        super.onCreate(savedInstanceState);

        // The handler is created on the thread running onCreate. finishCall and placeCall post to
        // it, so they must not be called before this line runs.
        mHandler = new Handler();

        CallPacketExtension.CallType type = ct == 2? CallPacketExtension.CallType.VIDEO:CallPacketExtension.CallType.AUDIO;
        CallPacketExtension requestExtension = new CallPacketExtension(CallPacketExtension.CallState.DIALING,type,"");

        sendCallRequest();


    }



    /**
     * Safe to call from the XMPP listener thread, because finish() is only posted.
     */
    public void finishCall() {
        mHandler.post(finishRunnable);
    }




    @Override
    protected void onResume() {
        super.onResume();
        // While this screen is visible, the volume keys change the ring stream.
        setVolumeControlStream(AudioManager.STREAM_RING);
        // These registrations are undone in onPause, so peer replies and call-state callbacks are
        // handled only while the screen is in the foreground. With the filter flag set to true,
        // stanzas from any resource of the peer's JID match.
        LinphoneManager.addListener(this);
        callerNameView.setText(TextFormatter.getContactName(caller));
        connection.addPacketListener(callPacketListener,new FromMatchesFilter(caller,true));
    }

    @Override
    protected void onPause() {
        super.onPause();
        LinphoneManager.removeListener(this);

        connection.removePacketListener(callPacketListener);



    }



    /**
     * Clears the service's reference to the outgoing screen, but only when the service instance
     * still exists.
     */
    protected void onDestroy() {
        super.onDestroy();
        if (HKBUService.getInstance() != null){
            HKBUService.getInstance().clearOutgoingActivity();
        }

        LinphoneCore lc = LinphoneManager.getCore();
        if ((lc != null) && (lc != null)) {
            org.linphone.core.LinphoneCall[] calls = lc.getCalls();
            for (int i = 0; i < calls.length; i++) {
                if (calls[i].getState() == LinphoneCall.State.IncomingReceived) {
                    break;
                }
            }
        }
    }





    /**
     * Back or Home cancels the call only when a Linphone core exists and is registered. In every
     * case the key is then passed on to the default handling.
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

    /**
     * Call-state callbacks arrive while the screen is resumed and are ignored.
     */
    @Override
    public void onCallStateChanged(LinphoneCall call, LinphoneCall.State state, String message) {

    }

    /**
     * Sends a normal-type message to the peer with a CANCELED extension and a body naming the own
     * member. If the connection is down, the exception is only printed and the CANCELED record is
     * still saved. The generated id is used for the local record only and is not set on the
     * stanza.
     */
    private void cancelCall(){
        Message cancelMessage = new Message(caller, Message.Type.normal);
        String message = null;
        String messageUid = HKBUService.generateMessageId();
        CallActionExtension extension = new CallActionExtension(CallPacketExtension.CallState.CANCELED);
        CallPacketExtension cancelRequestExtension = new CallPacketExtension(CallPacketExtension.CallState.CANCELED,this.callType, "");
        cancelMessage.addExtension(cancelRequestExtension);
        message = TextFormatter.getMemberName(HKBUService.getOwnContact()) + " canceled call";
        cancelMessage.setBody(message);
        try {
            connection.sendPacket(cancelMessage);
        } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
        }
        Date timeStamp = new Date(System.currentTimeMillis());
        // The record's display text comes from the action extension's describeState for CANCELED.
        MessageItem messageItem = new MessageItem(messageUid, false, caller, timeStamp,extension.describeState(this, extension.state),extension);
        messageStore.saveMessage(messageItem);
        finish();

    }

    /**
     * Registers this screen with the service first and then sends the DIALING request. The
     * stanza's packet id and the local record share messageUid, so a reply can be matched to the
     * stored entry by id.
     */
    private void sendCallRequest(){
        HKBUService.getInstance().setOutgoingActivity(this);
        Message callRequestMessage = new Message(caller, Message.Type.normal);
        String message = null;
        CallActionExtension extension = new CallActionExtension(CallPacketExtension.CallState.DIALING);

        CallPacketExtension requestExtension = new CallPacketExtension(CallPacketExtension.CallState.DIALING, this.callType, "");

        callRequestMessage.addExtension(requestExtension);
        message = "Incoming Call from " + TextFormatter.getMemberName(HKBUService.getOwnContact());
        callRequestMessage.setBody(message);
        String messageUid = HKBUService.generateMessageId();
        callRequestMessage.setPacketID(messageUid);
        try {
            connection.sendPacket(callRequestMessage);
        } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
        }

        message = "Calling " + caller;

        Date timeStamp = new Date(System.currentTimeMillis());

        // Logged even when sending failed, because the NotConnectedException above is caught and
        // only printed.
        MessageItem messageItem = new MessageItem(messageUid, false, caller, timeStamp,extension.describeState(this, extension.state),extension);
        messageStore.saveMessage(messageItem);
    }











    @Override
    public void onClick(View view) {

        int id = view.getId();
        // Cancelling already calls finish(), so the second finish() here has no further effect.
        if (id == R.id.cancelButton) {
            cancelCall();
            finish();

        }

    }


    boolean callStarted = false;
    /**
     * Runs on the handler thread. It chooses codecs from the peer's extension, builds an
     * AddressText for numberToCall, and places the call only if Linphone is registered. The screen
     * closes either way.
     */
    Runnable placeCallRunnable = new Runnable() {
        public void run() {
            Log.e("XMPPOutgoingCall","in call method numberToCall is " + numberToCall);

            if(callExtension!=null){
                // Video codecs are turned on only for a VIDEO extension when the in-call video
                // setting is on; that setting defaults to true. An AUDIO extension turns them off.
                boolean jingleCallEnabled = callExtension.type == CallPacketExtension.CallType.VIDEO && PreferenceManager.getDefaultSharedPreferences(XMPPOutgoingCallActivity.this).getBoolean(getString(R.string.settings_enable_video_in_call), true);
                LinphoneManager.getInstance().setVideoCodecsEnabled(jingleCallEnabled);
            }
            AddressText mAddress = new AddressText(XMPPOutgoingCallActivity.this, null);
            mAddress.setText(numberToCall);

            // A known peer JID is shown by contact name on the call screen instead of the raw
            // address.
            if(caller!=null){
                mAddress.setDisplayedName(TextFormatter.getContactName(caller));

            }
            if (LinphoneManager.isRegistered()){
                LinphoneManager.getInstance().placeCallWithOptions(mAddress, muted, true);
            }
            finish();
        }
    };
    /**
     * Each CallPacketExtension in a message from the peer overwrites callExtension before its
     * state is checked. Any exception, including a failed cast of a non-Message stanza, is
     * swallowed by the outer catch.
     */
    PacketListener callPacketListener = new PacketListener() {
        @Override
        public void processPacket(Stanza packet) {
            try {
                Log.e("XMPPOutgoingCall","received a packet");
                Message msg = (Message) packet;

                String fromBareJid = JidUtils.getBareJid(msg.getFrom());

                Log.e("XMPPOutgoingCall","fromBareJid is " + fromBareJid + " mCaller is " + caller);

                if (fromBareJid.equals(caller)) {
                    Collection<ExtensionElement> extensions = msg.getExtensions();
                    for (ExtensionElement e : extensions) {
                        if ((e != null) && (e instanceof CallPacketExtension)) {
                            Log.e("XMPPOutgoingCall","received a CallExtension");
                            callExtension = (CallPacketExtension) e;
                            if (callExtension.state == CallPacketExtension.CallState.REJECTED) {
                                // finishCall is used instead of finish() because this code runs on
                                // the XMPP listener thread.
                                finishCall();
                            }
                            if (callExtension.state == CallPacketExtension.CallState.ANSWERED) {
                                numberToCall = callExtension.content;


                                    if (LinphoneManager.isRegistered()) {
                                        placeCall(false);
                                    }else{
                                        // The account task places the call once registered.
                                        new AcquireAccountTask(XMPPOutgoingCallActivity.this, null).execute();
                                    }
                            }
                        }
                    }
                }
            } catch (Throwable th) {
            }
        }
    };

    /**
     * Records the mute choice and moves the placement onto mHandler, so callers on any thread get
     * the UI-thread version of the call placement.
     */
    public void placeCall(boolean isMuted) {

        this.muted = isMuted;
        mHandler.post(placeCallRunnable);
    }
}
