/*
 * Common supertype of the engine's two listener kinds, call state and registration state; a class
 * may implement either sub-interface or both, and gets only the matching callbacks.
 */
package unnamed;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;

/**
 * A listener of the SIP engine, registered with LinphoneManager.addListener. The manager tells
 * each one the events of the kinds it implements.
 */
public interface CallStateListenerHolder {

    interface CallStateListener extends CallStateListenerHolder {
        void onCallStateChanged(LinphoneCall call, LinphoneCall.State state, String message);
    }

    interface RegistrationListener extends CallStateListenerHolder {
        void onRegistrationStateChanged(LinphoneCore.RegistrationState state);
    }
}
