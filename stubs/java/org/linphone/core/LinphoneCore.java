// Stand-in for the SIP engine's (liblinphone) org.linphone.core.LinphoneCore, with the SIP service it talks to played in-process.
package org.linphone.core;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The SIP core without media: it keeps its accounts and calls with their states and parameters,
 * and tells its listener of every registration and call state change, on the looper it was made
 * with, in the order a real core reports them.
 * <p>
 * There is no SIP server here, so the service side is played in this process: a registered
 * account is reachable by its user name (also behind the "IMCallTarget-" and "IMCallExtension-"
 * prefixes) from any core of the process; the service numbers "IMConference-&lt;room&gt;"
 * (conference bridge), "Diagnosis-Call" (test call) and "ANS-&lt;id&gt;" (push call pick-up) answer
 * at once; any other number fails as not found.
 */
public class LinphoneCore {

    public enum RegistrationState {
        RegistrationNone, RegistrationProgress, RegistrationOk, RegistrationCleared, RegistrationFailed
    }

    private static final String[] ANSWERING_SERVICES = {"IMConference-", "Diagnosis-Call", "ANS-"};
    private static final String[] USER_PREFIXES = {"IMCallTarget-", "IMCallExtension-"};

    /** Registered accounts of all cores of this process, by user name. */
    private static final Map<String, LinphoneCore> registrar = new HashMap<>();

    private final LinphoneCoreListener listener;
    private final Handler handler;
    private final List<LinphoneCall> calls = new ArrayList<>();
    private final List<LinphoneProxyConfig> proxyConfigs = new ArrayList<>();
    private LinphoneProxyConfig defaultProxyConfig;
    private String displayName;
    private boolean videoCapture = true;
    private boolean videoDisplay = true;
    private boolean speakerEnabled;
    private boolean micMuted;
    private volatile boolean destroyed;

    /**
     * Real liblinphone builds a core through LinphoneCoreFactory and delivers its callbacks while
     * iterate() runs. Here the constructor takes the listener and a Looper, and every event
     * arrives as a message posted to that looper.
     */
    public LinphoneCore(LinphoneCoreListener listener, Looper looper) {
        this.listener = listener;
        this.handler = new Handler(looper);
    }

    // ==================================================
    // Accounts
    // ==================================================

    /** Adds an account and registers it. */
    public synchronized void addProxyConfig(LinphoneProxyConfig cfg) {
        if (!proxyConfigs.contains(cfg)) {
            proxyConfigs.add(cfg);
        }
        register(cfg);
    }

    public synchronized void setDefaultProxyConfig(LinphoneProxyConfig cfg) {
        defaultProxyConfig = cfg;
    }

    public synchronized LinphoneProxyConfig getDefaultProxyConfig() {
        return defaultProxyConfig;
    }

    public synchronized LinphoneProxyConfig[] getProxyConfigList() {
        return proxyConfigs.toArray(new LinphoneProxyConfig[proxyConfigs.size()]);
    }

    /** Unregisters and forgets an account. */
    public synchronized void removeProxyConfig(final LinphoneProxyConfig cfg) {
        if (!proxyConfigs.remove(cfg)) {
            return;
        }
        if (defaultProxyConfig == cfg) {
            defaultProxyConfig = null;
        }
        synchronized (registrar) {
            if (registrar.get(cfg.getAddress().getUserName()) == this) {
                registrar.remove(cfg.getAddress().getUserName());
            }
        }
        post(new Runnable() {
            @Override
            public void run() {
                registrationChanged(cfg, RegistrationState.RegistrationCleared, "Unregistration done");
            }
        });
    }

    /** Registers every account again. */
    public synchronized void refreshRegisters() {
        for (LinphoneProxyConfig cfg : proxyConfigs) {
            register(cfg);
        }
    }

    private void register(final LinphoneProxyConfig cfg) {
        post(new Runnable() {
            @Override
            public void run() {
                registrationChanged(cfg, RegistrationState.RegistrationProgress, "Registration in progress");
            }
        });
        post(new Runnable() {
            @Override
            public void run() {
                // No SIP server is contacted. The account counts as registered when it has a user,
                // a domain and a non-empty password and is still on the list. Any failure is
                // reported as "Authentication failed", whereas the real core learns the outcome
                // from the server's reply.
                String user = cfg.getAddress().getUserName();
                boolean ok = !destroyed && user != null && user.length() > 0 && cfg.getAddress().getDomain() != null
                        && cfg.getPassword() != null && cfg.getPassword().length() > 0;
                synchronized (LinphoneCore.this) {
                    ok = ok && proxyConfigs.contains(cfg);
                }
                if (ok) {
                    synchronized (registrar) {
                        registrar.put(user, LinphoneCore.this);
                    }
                }
                registrationChanged(cfg, ok ? RegistrationState.RegistrationOk : RegistrationState.RegistrationFailed,
                        ok ? "Registration successful" : "Authentication failed");
            }
        });
    }

    private void registrationChanged(LinphoneProxyConfig cfg, RegistrationState state, String message) {
        cfg.state = state;
        if (listener != null) {
            listener.registrationState(this, cfg, state, message);
        }
    }

    /** The name the other side sees for calls from this core; without one, calls carry no display name. */
    public synchronized void setPrimaryContactDisplayName(String name) {
        displayName = name;
    }

    // ==================================================
    // Calls
    // ==================================================

    public synchronized LinphoneCallParams createDefaultCallParameters() {
        return new LinphoneCallParams(videoCapture && videoDisplay);
    }

    /** "user", "user@domain" or "sip:user@domain"; a bare user takes the default account's domain. */
    public synchronized LinphoneAddress interpretUrl(String url) throws LinphoneCoreException {
        if (url == null || url.trim().length() == 0) {
            throw new LinphoneCoreException("Cannot interpret an empty address");
        }
        LinphoneAddress address = LinphoneAddress.parse(url);
        if (address.getUserName().length() == 0) {
            throw new LinphoneCoreException("No user in " + url);
        }
        if (address.getDomain() == null) {
            if (defaultProxyConfig == null) {
                throw new LinphoneCoreException("No account to complete " + url);
            }
            address = new LinphoneAddress(address.getUserName(), defaultProxyConfig.getDomain(), null);
        }
        return address;
    }

    public LinphoneCall invite(String url) throws LinphoneCoreException {
        return inviteAddressWithParams(interpretUrl(url), createDefaultCallParameters());
    }

    /** Starts an outgoing call; the states follow from OutgoingInit as the far end reacts. */
    public LinphoneCall inviteAddressWithParams(LinphoneAddress to, LinphoneCallParams params) throws LinphoneCoreException {
        if (destroyed) {
            throw new LinphoneCoreException("The core is destroyed");
        }
        final LinphoneCall call;
        synchronized (this) {
            if (defaultProxyConfig == null || !defaultProxyConfig.isRegistered()) {
                throw new LinphoneCoreException("Not registered");
            }
            call = new LinphoneCall(this, false, to, params.copy(), LinphoneCall.State.OutgoingInit);
            calls.add(call);
        }
        post(new Runnable() {
            @Override
            public void run() {
                notifyState(call, LinphoneCall.State.OutgoingInit, "Starting outgoing call");
                route(call);
            }
        });
        return call;
    }

    private void route(LinphoneCall call) {
        String user = call.getRemoteAddress().getUserName();
        for (String service : ANSWERING_SERVICES) {
            if (user.startsWith(service)) {
                changeState(call, LinphoneCall.State.OutgoingProgress, "Outgoing call in progress");
                call.remoteParams = call.params.copy();
                connect(call);
                return;
            }
        }
        String target = user;
        for (String prefix : USER_PREFIXES) {
            if (target.startsWith(prefix)) {
                target = target.substring(prefix.length());
            }
        }
        LinphoneCore callee;
        synchronized (registrar) {
            callee = registrar.get(target);
        }
        // An unknown user ends in Error and then CallReleased at once, with no server reply such
        // as a 404 that the real core would get.
        if (callee == null || callee.destroyed) {
            changeState(call, LinphoneCall.State.Error, "User not found");
            release(call, "User not found");
            return;
        }
        changeState(call, LinphoneCall.State.OutgoingProgress, "Outgoing call in progress");
        LinphoneAddress from;
        synchronized (this) {
            LinphoneAddress own = defaultProxyConfig.getAddress();
            from = new LinphoneAddress(own.getUserName(), own.getDomain(), displayName);
        }
        callee.receive(call, from);
        changeState(call, LinphoneCall.State.OutgoingRinging, "Remote ringing");
    }

    /** The far end of a call placed by another core of this process. */
    private void receive(final LinphoneCall outgoing, LinphoneAddress from) {
        final LinphoneCall call = new LinphoneCall(this, true, from, createDefaultCallParameters(), LinphoneCall.State.IncomingReceived);
        call.remoteParams = outgoing.params.copy();
        call.peer = outgoing;
        outgoing.peer = call;
        synchronized (this) {
            calls.add(call);
        }
        post(new Runnable() {
            @Override
            public void run() {
                notifyState(call, LinphoneCall.State.IncomingReceived, "Incoming call");
            }
        });
    }

    public void acceptCall(LinphoneCall call) throws LinphoneCoreException {
        acceptCallWithParams(call, createDefaultCallParameters());
    }

    /** Answers a ringing incoming call; both sides then connect. */
    public void acceptCallWithParams(final LinphoneCall call, LinphoneCallParams params) throws LinphoneCoreException {
        if (call == null || call.core != this || !call.incoming || call.state != LinphoneCall.State.IncomingReceived) {
            throw new LinphoneCoreException("No ringing call to accept");
        }
        call.params = params.copy();
        if (!call.remoteParams.getVideoEnabled()) {
            call.params.setVideoEnabled(false);
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (call.state != LinphoneCall.State.IncomingReceived) {
                    return;
                }
                connect(call);
                final LinphoneCall peer = call.peer;
                if (peer != null) {
                    peer.remoteParams = call.params.copy();
                    peer.core.post(new Runnable() {
                        @Override
                        public void run() {
                            if (peer.state != LinphoneCall.State.CallEnd && peer.state != LinphoneCall.State.CallReleased) {
                                peer.core.connect(peer);
                            }
                        }
                    });
                }
            }
        });
    }

    private void connect(LinphoneCall call) {
        // No media is negotiated or started here. Connected and StreamsRunning are reported back
        // to back, while the real core opens the audio and video streams between them.
        call.connectedAt = System.currentTimeMillis();
        changeState(call, LinphoneCall.State.Connected, "Connected");
        changeState(call, LinphoneCall.State.StreamsRunning, "Streams running");
    }

    /** Ends a call (or declines a ringing one); the other side is told too. */
    public void terminateCall(final LinphoneCall call) {
        if (call == null || call.core != this) {
            return;
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (!isLive(call)) {
                    return;
                }
                boolean declined = call.incoming && call.state == LinphoneCall.State.IncomingReceived;
                changeState(call, LinphoneCall.State.CallEnd, "Call terminated");
                release(call, "Call released");
                final LinphoneCall peer = call.peer;
                if (peer != null) {
                    final String reason = declined ? "Call declined" : "Call terminated";
                    peer.core.post(new Runnable() {
                        @Override
                        public void run() {
                            if (peer.core.isLive(peer)) {
                                peer.core.changeState(peer, LinphoneCall.State.CallEnd, reason);
                                peer.core.release(peer, "Call released");
                            }
                        }
                    });
                }
            }
        });
    }

    public void terminateAllCalls() {
        for (LinphoneCall call : getCalls()) {
            terminateCall(call);
        }
    }

    /** Puts a running call on hold; the other side sees it paused by remote. */
    public boolean pauseCall(final LinphoneCall call) {
        if (call == null || call.core != this) {
            return false;
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (call.state != LinphoneCall.State.StreamsRunning && call.state != LinphoneCall.State.PausedByRemote) {
                    return;
                }
                changeState(call, LinphoneCall.State.Pausing, "Pausing call");
                changeState(call, LinphoneCall.State.Paused, "Call paused");
                final LinphoneCall peer = call.peer;
                if (peer != null) {
                    peer.core.post(new Runnable() {
                        @Override
                        public void run() {
                            if (peer.state == LinphoneCall.State.StreamsRunning) {
                                peer.core.changeState(peer, LinphoneCall.State.PausedByRemote, "Call paused by remote");
                            }
                        }
                    });
                }
            }
        });
        return true;
    }

    public boolean pauseAllCalls() {
        for (LinphoneCall call : getCalls()) {
            pauseCall(call);
        }
        return true;
    }

    /** Takes a paused call off hold. */
    public void resumeCall(final LinphoneCall call) {
        if (call == null || call.core != this) {
            return;
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (call.state != LinphoneCall.State.Paused) {
                    return;
                }
                changeState(call, LinphoneCall.State.Resuming, "Resuming call");
                changeState(call, LinphoneCall.State.StreamsRunning, "Streams running");
                final LinphoneCall peer = call.peer;
                if (peer != null) {
                    peer.core.post(new Runnable() {
                        @Override
                        public void run() {
                            if (peer.state == LinphoneCall.State.PausedByRemote) {
                                peer.core.changeState(peer, LinphoneCall.State.StreamsRunning, "Streams running");
                            }
                        }
                    });
                }
            }
        });
    }

    public synchronized LinphoneCall[] getCalls() {
        return calls.toArray(new LinphoneCall[calls.size()]);
    }

    public synchronized int getCallsNb() {
        return calls.size();
    }

    /** The call being talked on or placed: neither ringing in, held here, nor ended. */
    public synchronized LinphoneCall getCurrentCall() {
        for (LinphoneCall call : calls) {
            switch (call.state) {
                case IncomingReceived:
                case Paused:
                case Error:
                case CallEnd:
                case CallReleased:
                    break;
                default:
                    return call;
            }
        }
        return null;
    }

    private boolean isLive(LinphoneCall call) {
        return call.state != LinphoneCall.State.CallEnd && call.state != LinphoneCall.State.CallReleased
                && call.state != LinphoneCall.State.Error;
    }

    private void release(LinphoneCall call, String message) {
        synchronized (this) {
            calls.remove(call);
        }
        changeState(call, LinphoneCall.State.CallReleased, message);
    }

    private void changeState(LinphoneCall call, LinphoneCall.State state, String message) {
        call.state = state;
        notifyState(call, state, message);
    }

    private void notifyState(LinphoneCall call, LinphoneCall.State state, String message) {
        if (listener != null) {
            listener.callState(this, call, state, message);
        }
    }

    private void post(Runnable event) {
        handler.post(event);
    }

    // ==================================================
    // Devices
    // ==================================================

    public synchronized void enableSpeaker(boolean enabled) {
        // Only stored. No audio route changes, unlike the real core, which moves output to the
        // loudspeaker.
        speakerEnabled = enabled;
    }

    public synchronized boolean isSpeakerEnabled() {
        return speakerEnabled;
    }

    public synchronized void muteMic(boolean muted) {
        // Only stored. No audio is captured here, so nothing is actually muted.
        micMuted = muted;
    }

    public synchronized boolean isMicMuted() {
        return micMuted;
    }

    /** Whether new calls offer video: both capture and display must be on. */
    public synchronized void enableVideo(boolean capture, boolean display) {
        videoCapture = capture;
        videoDisplay = display;
    }

    public synchronized boolean isVideoEnabled() {
        return videoCapture && videoDisplay;
    }

    /** Ends all calls, drops the accounts from the service, and stops. */
    public void destroy() {
        // The real core frees its native resources at once. Here the terminations are only posted,
        // so they run later on the looper, after destroyed has been set.
        terminateAllCalls();
        synchronized (registrar) {
            registrar.values().removeAll(java.util.Collections.singleton(this));
        }
        destroyed = true;
    }
}
