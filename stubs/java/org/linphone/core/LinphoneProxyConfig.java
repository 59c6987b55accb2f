// Stand-in for the SIP engine's (liblinphone) org.linphone.core.LinphoneProxyConfig.
package org.linphone.core;

/** A SIP account the core registers: identity sip:user@domain, its password, its registration state. */
public class LinphoneProxyConfig {

    private final LinphoneAddress identity;
    private final String password;
    LinphoneCore.RegistrationState state = LinphoneCore.RegistrationState.RegistrationNone;

    /**
     * The password is kept here; the real library holds it in a separate LinphoneAuthInfo.
     */
    public LinphoneProxyConfig(String identity, String password) {
        this.identity = LinphoneAddress.parse(identity);
        this.password = password;
    }

    public String getIdentity() {
        return identity.asStringUriOnly();
    }

    public LinphoneAddress getAddress() {
        return identity;
    }

    public String getDomain() {
        return identity.getDomain();
    }

    String getPassword() {
        return password;
    }

    public boolean isRegistered() {
        return state == LinphoneCore.RegistrationState.RegistrationOk;
    }

    public LinphoneCore.RegistrationState getState() {
        return state;
    }
}
