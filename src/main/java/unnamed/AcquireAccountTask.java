package unnamed;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

import com.welsanor.hkbu.chat.xmpp.XMPPIncomingCallActivity;
import com.welsanor.hkbu.chat.xmpp.XMPPIncomingConferenceCallActivity;
import com.welsanor.hkbu.chat.xmpp.XMPPOutgoingCallActivity;
import com.welsanor.hkbu.chat.xmpp.XMPPOutgoingConferenceCallActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.linphone.HKBUService;
import org.linphone.core.LinphoneCore;

/**
 * Gets the user a SIP account for one call when none is registered: the backend lends one
 * (acquireAccount), the engine registers it, and then the call goes on where it waited: the
 * call screen that started the task answers, dials or joins, or the number given is dialled.
 * Everything after the request happens on the main thread as the replies arrive.
 */
public class AcquireAccountTask extends AsyncTask<Void, Void, Void> {

    private static final String TAG = "AcquireAccountTask";

    private final Activity owner;
    private final View progress;
    private final String displayName;
    private final String number;
    private final boolean muted;

    /** Goes on with the call screen's own step once registered. */
    public AcquireAccountTask(Activity owner, View progress) {
        this.owner = owner;
        this.progress = progress;
        this.displayName = null;
        this.number = null;
        this.muted = false;
    }

    /** Dials the number once registered. */
    public AcquireAccountTask(String displayName, String number, boolean muted) {
        this.owner = null;
        this.progress = null;
        this.displayName = displayName;
        this.number = number;
        this.muted = muted;
    }

    /** Sends one of the SIP account actions (acquireAccount, releaseAccount) for the user's jid. */
    public static void requestAccount(Context context, String jid, String action) {
        requestAccount(jid, action, null, null);
    }

    static void requestAccount(String jid, String action, ApiCallbacks.ApiSuccessListener<JSONObject> onReply,
                               ApiCallbacks.ApiErrorListener onError) {
        HKBUService service = HKBUService.getInstance();
        if (service == null || service.session == null) {
            if (onError != null) {
                onError.onError(new ApiError("Not signed in"));
            }
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("jid", jid);
        UChatApiRequest.ApiAction apiAction =
                UChatApiRequest.ApiAction.valueOf(Character.toUpperCase(action.charAt(0)) + action.substring(1));
        service.session.addRequest(new UChatApiRequest(service.session, apiAction, params, onReply, onError));
    }

    /** Callback of acquireAndRegister. */
    interface RegistrationCallback {
        void onCredentialsAcquired(String extension, String password);

        void onRegistered();

        void onRegistrationFailed();

        void onFailed(String reason);
    }

    /**
     * Borrows an account from the backend and registers it with the engine; the callback hears
     * each step on the main thread.
     */
    static void acquireAndRegister(String jid, final RegistrationCallback callback) {
        requestAccount(jid, "acquireAccount", new ApiCallbacks.ApiSuccessListener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                String extension = response.optString("extension", "");
                String password = response.optString("password", "");
                String domain = response.optString("domain", "");
                if (!response.optBoolean("success") || extension.length() == 0 || domain.length() == 0) {
                    callback.onFailed(response.optString("error", "No SIP account"));
                    return;
                }
                callback.onCredentialsAcquired(extension, password);
                LinphoneManager manager = LinphoneManager.getInstance();
                if (manager == null) {
                    callback.onRegistrationFailed();
                    return;
                }
                LinphoneManager.addListener(new CallStateListenerHolder.RegistrationListener() {
                    @Override
                    public void onRegistrationStateChanged(LinphoneCore.RegistrationState state) {
                        if (state == LinphoneCore.RegistrationState.RegistrationOk) {
                            LinphoneManager.removeListener(this);
                            callback.onRegistered();
                        } else if (state == LinphoneCore.RegistrationState.RegistrationFailed) {
                            LinphoneManager.removeListener(this);
                            callback.onRegistrationFailed();
                        }
                    }
                });
                manager.registerAccount(extension, password, domain, true);
            }
        }, new ApiCallbacks.ApiErrorListener() {
            @Override
            public void onError(ApiError error) {
                callback.onFailed(error.getMessage());
            }
        });
    }

    @Override
    protected Void doInBackground(Void... params) {
        HKBUService service = HKBUService.getInstance();
        if (LinphoneManager.isRegistered()) {
            // An account is registered already: its number serves this call.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    proceed();
                }
            });
            return null;
        }
        acquireAndRegister(service == null ? null : service.getSsoId(), new RegistrationCallback() {
            @Override
            public void onCredentialsAcquired(String extension, String password) {
            }

            @Override
            public void onRegistered() {
                proceed();
            }

            @Override
            public void onRegistrationFailed() {
                fail("SIP registration failed");
            }

            @Override
            public void onFailed(String reason) {
                fail(reason);
            }
        });
        return null;
    }

    /**
     * Runs the step the call waited for, unless its screen was closed meanwhile (then the line
     * goes back, as at a call's end); on the main thread.
     */
    private void proceed() {
        if (owner != null && owner.isFinishing()) {
            releaseLine();
            return;
        }
        try {
            if (owner instanceof XMPPIncomingCallActivity) {
                // The answer names the number the caller is to dial; it is held until the call ends.
                HKBUService service = HKBUService.getInstance();
                if (service != null) {
                    service.sipNumber = org.linphone.setup.SetupActivity.sipUsername;
                }
                ((XMPPIncomingCallActivity) owner).sendAccept(false);
            } else if (owner instanceof XMPPIncomingConferenceCallActivity) {
                ((XMPPIncomingConferenceCallActivity) owner).sendAccept(false);
            } else if (owner instanceof XMPPOutgoingCallActivity) {
                ((XMPPOutgoingCallActivity) owner).placeCall(false);
            } else if (owner instanceof XMPPOutgoingConferenceCallActivity) {
                ((XMPPOutgoingConferenceCallActivity) owner).startConferenceCall(false);
            } else if (number != null) {
                final String dialNumber = number;
                final String name = displayName;
                LinphoneManager manager = LinphoneManager.getInstance();
                if (manager != null) {
                    manager.placeCall(new LinphoneManager.DialInput() {
                        @Override
                        public CharSequence getText() {
                            return dialNumber;
                        }

                        @Override
                        public String getDisplayedName() {
                            return name;
                        }
                    }, muted);
                }
            }
        } catch (Exception e) {
            fail(e.getMessage());
        }
    }

    private static void releaseLine() {
        LinphoneManager manager = LinphoneManager.getInstance();
        if (manager != null) {
            manager.releaseLine();
        }
    }

    /** Tells the user the call cannot go on and gives back a line lent for it; on the main thread. */
    private void fail(String reason) {
        FileLog.error(TAG, "No SIP account for the call: " + reason);
        releaseLine();
        if (progress != null) {
            progress.setVisibility(View.GONE);
        }
        HKBUService service = HKBUService.getInstance();
        Context context = owner != null ? owner : service;
        if (context != null) {
            Toast.makeText(context, context.getString(com.welsanor.hkbu.R.string.call_no_sip_account), Toast.LENGTH_LONG).show();
        }
        if (owner != null && !(owner instanceof XMPPIncomingCallActivity)) {
            owner.finish();
        }
    }
}
