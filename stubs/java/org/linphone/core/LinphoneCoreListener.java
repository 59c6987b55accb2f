// Stand-in for the SIP engine's (liblinphone) org.linphone.core.LinphoneCoreListener.
package org.linphone.core;

/** What the core tells its owner: call state and registration state changes. */
public interface LinphoneCoreListener {

    /**
     * Only these two callbacks exist here; the real listener declares many more.
     */
    void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message);

    void registrationState(LinphoneCore lc, LinphoneProxyConfig cfg, LinphoneCore.RegistrationState state, String message);
}
