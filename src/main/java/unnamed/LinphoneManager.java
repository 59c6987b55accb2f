/*
 * Keeps one SIP engine running alongside HKBUService. getInstance builds it lazily from the
 * running service, start connects the core to the private coreListener and registers the headset
 * receiver, and destroy tears both down and clears the singleton. Outgoing calls go through
 * placeCall, which either dials on the registered default account or hands off to
 * AcquireAccountTask to borrow one. Incoming calls are either accepted at once when an answer
 * screen is already waiting, or start the ringing notification, tone and vibration. Every core
 * callback first updates ringing and line state here, then fans out to the holders in the static
 * listener list, while the service's accountLent and sipNumber fields are kept in step by
 * registerAccount, resetRegistration and releaseLine.
 */
package unnamed;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;

import com.welsanor.hkbu.R;

import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.linphone.HKBUService;
import org.linphone.HeadsetActionReceiver;
import org.linphone.IncomingCallActivity;
import org.linphone.LinphoneActivity;
import org.linphone.RejectButtonPressReceiver;
import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCallParams;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.LinphoneCoreListener;
import org.linphone.core.LinphoneProxyConfig;
import org.linphone.ui.AddressText;

/**
 * Runs the SIP engine for the signed-in user: it makes the core on first use (with the service as
 * its context), registers SIP accounts, places and answers calls, rings for incoming calls and
 * hands every engine event on to the registered listeners.
 */
public class LinphoneManager {

    private static final String TAG = "LinphoneManager";
    /** The SIP header that names the caller's SSO id to the callee. */
    public static final String CALLER_SSOID_HEADER = "X-frSIP-HKBU-CALLER-SSOID";
    /**
     * One fixed id, so that startRinging's notify and stopRinging's cancel address the same
     * notification, and a second incoming call replaces the first one's notification instead of
     * stacking beside it.
     */
    private static final int RINGING_NOTIFICATION_ID = 3;

    /**
     * Read and written under the class lock in getInstance, getCore and destroy; isGsmIdle reads
     * it without taking the lock.
     */
    private static LinphoneManager instance;
    /**
     * Static, so holders can sign up before the engine exists and stay registered across destroy;
     * copy-on-write, so a listener may add or remove itself inside its own callback without
     * breaking the loops in coreListener.
     */
    private static final List<CallStateListenerHolder> listeners = new CopyOnWriteArrayList<>();

    private Context context;
    private LinphoneCore core;
    private AudioManager audioManager;
    private MediaPlayer ringer;
    private Vibrator vibrator;
    /**
     * The call whose later state changes end the ringing; null whenever nothing rings.
     */
    private LinphoneCall ringingCall;
    /**
     * One receiver object for the manager's whole life, so destroy unregisters the very instance
     * that start registered.
     */
    private final HeadsetActionReceiver headsetReceiver = new HeadsetActionReceiver();

    /** The speaker was on before a headset was plugged in. */
    public boolean speakerWasOn;

    /** What a dial action offers: the number or address to call and the name to show. */
    public interface DialInput {
        CharSequence getText();

        String getDisplayedName();
    }

    /**
     * Orders SIP contacts by name, ignoring case: by first name, or by last name (the full name's
     * last word) when LinphoneActivity.contactsOrderBy is 1.
     */
    public static class ContactNameComparator implements Comparator<UserProfile> {
        @Override
        public int compare(UserProfile a, UserProfile b) {
            return sortName(a).compareToIgnoreCase(sortName(b));
        }

        private static String sortName(UserProfile profile) {
            String name = profile.getFullName() == null ? "" : profile.getFullName().trim();
            int last = name.lastIndexOf(' ');
            // With contactsOrderBy 1, "Chan Tai Man" sorts as "Man Chan Tai"; a one-word name has
            // no space (last is -1) and is used whole, and a missing full name becomes "", which
            // sorts before every named contact.
            return LinphoneActivity.contactsOrderBy == 1 && last > 0 ? name.substring(last + 1) + " " + name.substring(0, last) : name;
        }
    }

    LinphoneManager() {
    }

    /** The running manager; made on first use while the service runs, null otherwise. */
    public static synchronized LinphoneManager getInstance() {
        // The service is needed as the context, so with no service running nothing is built and
        // callers get null; every caller must handle that.
        if (instance == null && HKBUService.getInstance() != null) {
            LinphoneManager manager = new LinphoneManager();
            manager.start(HKBUService.getInstance());
            // Assigned only after start returns, so a start that throws leaves instance null and
            // the next call tries again.
            instance = manager;
        }
        return instance;
    }

    /** The core, or null when the engine is not running. */
    public static synchronized LinphoneCore getCore() {
        return instance == null ? null : instance.core;
    }

    public static boolean isRunning() {
        return getCore() != null;
    }

    /** The default SIP account is registered. */
    public static boolean isRegistered() {
        LinphoneCore lc = getCore();
        LinphoneProxyConfig cfg = lc == null ? null : lc.getDefaultProxyConfig();
        return cfg != null && cfg.isRegistered();
    }

    /** No cellular call is going on. */
    public static boolean isGsmIdle() {
        // Falls back to the service when the engine is not running; with neither there is no
        // context, and the cellular line counts as idle.
        Context ctx = instance != null ? instance.context : HKBUService.getInstance();
        if (ctx == null) {
            return true;
        }
        TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            return tm == null || tm.getCallState() == TelephonyManager.CALL_STATE_IDLE;
        } catch (SecurityException e) {
            return true;
        }
    }

    public static void addListener(CallStateListenerHolder listener) {
        // Duplicates are dropped, so a holder added twice is still told of each event only once.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static void removeListener(CallStateListenerHolder listener) {
        listeners.remove(listener);
    }

    /** Stops the engine: ends the calls, drops the accounts. */
    public static synchronized void destroy() {
        if (instance != null) {
            instance.stopRinging();
            try {
                // Unregistering a receiver that is not registered throws IllegalArgumentException;
                // swallowing it lets the core still be destroyed and the singleton cleared.
                instance.context.unregisterReceiver(instance.headsetReceiver);
            } catch (IllegalArgumentException e) {
                // not registered
            }
            instance.core.destroy();
            // From here getCore and isRunning report no engine, and the next getInstance builds a
            // fresh core with a fresh headset receiver.
            instance = null;
        }
    }

    private void start(Context ctx) {
        context = ctx;
        audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        // coreListener is an instance field, set during construction, so it is already in place
        // when start hands it to the core together with the main looper.
        core = new LinphoneCore(coreListener, Looper.getMainLooper());
        VCardContact self = HKBUService.getOwnContact();
        if (self != null) {
            // The core's primary display name comes from the user's own contact; this step is
            // skipped when the service has no own contact yet.
            core.setPrimaryContactDisplayName(TextFormatter.getMemberName(self));
        }
        boolean video = PreferenceManager.getDefaultSharedPreferences(ctx)
                .getBoolean(ctx.getString(R.string.settings_enable_video_in_call), true);
        // The video preference counts as on when it was never saved, and the same flag is passed
        // as both arguments.
        core.enableVideo(video, video);
        // The system sends the headset plug broadcast only to receivers registered at run time.
        ctx.registerReceiver(headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
    }

    // ==================================================
    // Accounts
    // ==================================================

    /**
     * Registers a SIP account as the default one, replacing the previous accounts. A temporary
     * account (one the backend lent for a call) is given back by resetRegistration.
     */
    public void registerAccount(String username, String password, String domain, boolean temporary) {
        // Every existing account is removed first, so afterwards the new account is the only one
        // and is also the default.
        for (LinphoneProxyConfig old : core.getProxyConfigList()) {
            core.removeProxyConfig(old);
        }
        // The identity is built as sip:<username>@<domain>, with the password given alongside it.
        LinphoneProxyConfig cfg = new LinphoneProxyConfig("sip:" + username + "@" + domain, password);
        core.addProxyConfig(cfg);
        core.setDefaultProxyConfig(cfg);
        HKBUService service = HKBUService.getInstance();
        if (service != null) {
            // This flag tells resetRegistration and releaseLine whether the account must be handed
            // back to the backend.
            service.accountLent = temporary;
        }
        // SetupActivity's static sipUsername is overwritten on every registration, temporary ones
        // included.
        org.linphone.setup.SetupActivity.sipUsername = username;
    }

    /**
     * Unregisters the SIP accounts. A temporary account is also given back to the backend; the
     * held SIP number is forgotten either way.
     */
    public void resetRegistration() {
        for (LinphoneProxyConfig cfg : core.getProxyConfigList()) {
            core.removeProxyConfig(cfg);
        }
        HKBUService service = HKBUService.getInstance();
        if (service != null) {
            if (service.accountLent) {
                // A lent account is given back through AcquireAccountTask with the
                // "releaseAccount" request, keyed by the user's SSO id.
                AcquireAccountTask.requestAccount(service, service.getSsoId(), "releaseAccount");
            }
            service.sipNumber = null;
            // Cleared after the release request, so a second reset does not release the account
            // again.
            service.accountLent = false;
        }
    }

    // ==================================================
    // Calls
    // ==================================================

    public void setVideoCodecsEnabled(boolean enabled) {
        core.enableVideo(enabled, enabled);
    }

    public boolean isAutoAcceptVideo() {
        // True only when both the user's video preference (on when never saved) and the core's
        // video are on.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(context.getString(R.string.settings_enable_video_in_call), true)
                && core.isVideoEnabled();
    }

    /** Dials the input's number; the name is shown for the call. */
    public void placeCall(DialInput input) {
        placeCall(input, false);
    }

    void placeCall(DialInput input, boolean muted) {
        // isRegistered looks at the default account only.
        if (!isRegistered()) {
            // No line is held: one is borrowed for the call (given back when it ends), then dialled.
            new AcquireAccountTask(input.getDisplayedName(), input.getText().toString(), muted).execute();
            return;
        }
        // Calls placed from here always allow video; dial still drops it when the core's defaults
        // have no video.
        dial(input.getText().toString(), input.getDisplayedName(), muted, true);
    }

    /**
     * Dials the address field's number. The call starts with the microphone muted when asked,
     * and offers video when allowed and the video codecs are on.
     */
    public void placeCallWithOptions(AddressText address, boolean muted, boolean allowVideo) {
        dial(address.getText().toString(), address.getDisplayedName(), muted, allowVideo);
    }

    /**
     * Returns the new call, or null when the number cannot be interpreted or the invite fails;
     * both placeCall and placeCallWithOptions ignore the result.
     */
    private LinphoneCall dial(String number, String displayName, boolean muted, boolean allowVideo) {
        try {
            LinphoneAddress to = core.interpretUrl(number);
            if (displayName != null) {
                to.setDisplayName(displayName);
            }
            LinphoneCallParams params = core.createDefaultCallParameters();
            // Video is offered only when the caller allows it and the default parameters already
            // carry it; for example, allowVideo true with the video codecs off gives an audio-only
            // call.
            params.setVideoEnabled(allowVideo && params.getVideoEnabled());
            if (!CallUtils.isHighBandwidthConnection(context)) {
                // When CallUtils does not judge the connection high-bandwidth, the call asks for
                // low bandwidth.
                params.enableLowBandwidth(true);
            }
            HKBUService service = HKBUService.getInstance();
            if (service != null && service.getSsoId() != null) {
                // No header is added when there is no service or the SSO id is not known yet.
                params.addCustomHeader(CALLER_SSOID_HEADER, service.getSsoId());
            }
            // The mute is set on the core before the invite, so it already holds when the call
            // starts.
            core.muteMic(muted);
            return core.inviteAddressWithParams(to, params);
        } catch (LinphoneCoreException e) {
            FileLog.error(TAG, "Cannot call " + number + ": " + e.getMessage());
            return null;
        }
    }

    public boolean acceptCallWithParams(LinphoneCall call, LinphoneCallParams params) {
        try {
            // Returns false instead of throwing, so onIncomingCall can leave the answer screen
            // open when acceptance fails.
            core.acceptCallWithParams(call, params);
            return true;
        } catch (LinphoneCoreException e) {
            FileLog.error(TAG, "Cannot accept " + call + ": " + e.getMessage());
            return false;
        }
    }

    // ==================================================
    // Audio
    // ==================================================

    public void enableSpeaker() {
        core.enableSpeaker(true);
        // The core's speaker flag and the platform's speakerphone route are set together;
        // disableSpeaker undoes both.
        audioManager.setSpeakerphoneOn(true);
    }

    public void disableSpeaker() {
        // The state is captured before the speaker is switched off, so it can be consulted later
        // to decide whether to turn the speaker back on.
        speakerWasOn = core.isSpeakerEnabled();
        core.enableSpeaker(false);
        audioManager.setSpeakerphoneOn(false);
    }

    private void startRinging(LinphoneCall call) {
        // Set first, so that callState can match later events of this call and stop the ringing.
        ringingCall = call;
        // The notification's Reject action ends the ringing call (RejectButtonPressReceiver).
        PendingIntent reject = PendingIntent.getBroadcast(context, 0, new Intent("com.welsanor.hkbu.action.REJECT_CALL")
                .setClass(context, RejectButtonPressReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
        // The notification is ongoing, so it cannot be swiped away; it stays until stopRinging
        // cancels it by the same id.
        NotificationCompat.Builder ringing = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(context.getString(R.string.incoming_call_received))
                .setContentText(call.getRemoteAddress().getDisplayName()).setOngoing(true)
                .addAction(0, context.getString(R.string.call_decline), reject);
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(RINGING_NOTIFICATION_ID, ringing.build());
        // Vibration counts as on when the setting was never saved.
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.settings_vibrate), true)) {
            vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                // The pattern {0, 1000, 1000} with repeat index 1 means no delay, one second of
                // vibration, one second of pause, then a repeat from the second element: one
                // second on, one second off until stopRinging cancels it.
                vibrator.vibrate(new long[]{0, 1000, 1000}, 1);
            }
        }
        // The tone is skipped when sounds are off or the ring volume is 0, so a phone set to
        // silent or vibrate only vibrates.
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.settings_sounds), true)
                && audioManager.getStreamVolume(AudioManager.STREAM_RING) > 0) {
            try {
                ringer = new MediaPlayer();
                ringer.setAudioStreamType(AudioManager.STREAM_RING);
                ringer.setDataSource(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
                // Looping, so the tone keeps playing until stopRinging stops it.
                ringer.setLooping(true);
                ringer.prepare();
                ringer.start();
            } catch (Exception e) {
                FileLog.error(TAG, "Cannot play the ringtone: " + e);
                // Cleared, so that stopRinging does not try to stop a player that never started.
                ringer = null;
            }
        }
    }

    /**
     * Can run when nothing rings, because each step checks its own state; destroy and every call
     * state change call it unconditionally.
     */
    public void stopRinging() {
        ringingCall = null;
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(RINGING_NOTIFICATION_ID);
        if (ringer != null) {
            ringer.stop();
            ringer.release();
            ringer = null;
        }
        if (vibrator != null) {
            vibrator.cancel();
            vibrator = null;
        }
    }

    // ==================================================
    // Engine events
    // ==================================================

    private void onIncomingCall(LinphoneCall call) {
        HKBUService service = HKBUService.getInstance();
        if (service != null && service.getIncomingActivity() != null) {
            // The user answered this call over XMPP: the SIP leg is taken at once, and the
            // waiting answer screen closes.
            LinphoneCallParams params = core.createDefaultCallParameters();
            // Video is accepted only when the caller offered it and the local defaults allow it;
            // for example, a video offer reaching a device with video codecs off is answered
            // audio-only.
            params.setVideoEnabled(call.getRemoteParams() != null && call.getRemoteParams().getVideoEnabled()
                    && params.getVideoEnabled());
            if (acceptCallWithParams(call, params)) {
                // The answer screen closes only when acceptance succeeded; on failure it stays
                // open, and either way the call never rings.
                service.finishIncomingActivity();
            }
            return;
        }
        startRinging(call);
        // The answer screen opens only while the main activity exists and no answer screen is
        // already up; otherwise the notification and the ringing alone announce the call.
        if (LinphoneActivity.isInstantiated() && !IncomingCallActivity.isActive()) {
            // NEW_TASK is required to start an activity from a context that is not an activity,
            // such as the service.
            context.startActivity(new Intent(context, IncomingCallActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    private void onCallReleased(LinphoneCall call) {
        HKBUService service = HKBUService.getInstance();
        if (service != null) {
            // Every released call, answered or not, gets a call log entry through the service
            // before the line is considered for release.
            service.saveCallLog(CallLogManager.callLogFromCall(call));
        }
        releaseLine();
    }

    /**
     * The SIP number serves one call: once none goes on, a lent account goes back, a fixed one
     * stays registered but is no longer offered as held.
     */
    void releaseLine() {
        HKBUService service = HKBUService.getInstance();
        // Acts only once no call remains; while a second call is still going, the line is kept.
        if (core.getCallsNb() == 0 && service != null) {
            if (service.accountLent) {
                resetRegistration();
            } else {
                // A fixed account stays registered; only the held number is dropped.
                service.sipNumber = null;
            }
        }
    }

    private final LinphoneCoreListener coreListener = new LinphoneCoreListener() {
        @Override
        public void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message) {
            // Any state other than IncomingReceived for the ringing call stops the ringing, and
            // this happens before any listener hears of the change.
            if (state == LinphoneCall.State.IncomingReceived) {
                onIncomingCall(call);
            } else if (call == ringingCall) {
                stopRinging();
            }
            // Release is handled after the ringing check, so a call released while it still rings
            // first stops the ringing and is then logged.
            if (state == LinphoneCall.State.CallReleased) {
                onCallReleased(call);
            }
            // Listeners are told last, after the ringing and the line state are already updated;
            // only holders implementing CallStateListener receive call events.
            for (CallStateListenerHolder listener : listeners) {
                if (listener instanceof CallStateListenerHolder.CallStateListener) {
                    ((CallStateListenerHolder.CallStateListener) listener).onCallStateChanged(call, state, message);
                }
            }
        }

        @Override
        public void registrationState(LinphoneCore lc, LinphoneProxyConfig cfg, LinphoneCore.RegistrationState state, String message) {
            // Every registration change is logged, with the account identity and the core's
            // message, before the fan-out.
            FileLog.debug(TAG, "Registration of " + cfg.getIdentity() + ": " + state + " (" + message + ")");
            for (CallStateListenerHolder listener : listeners) {
                // Only RegistrationListener holders receive these events, so a holder implementing
                // both interfaces receives both kinds.
                if (listener instanceof CallStateListenerHolder.RegistrationListener) {
                    ((CallStateListenerHolder.RegistrationListener) listener).onRegistrationStateChanged(state);
                }
            }
        }
    };
}
