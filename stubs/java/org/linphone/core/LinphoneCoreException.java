// Stand-in for the SIP engine's (liblinphone) org.linphone.core.LinphoneCoreException.
package org.linphone.core;

/** Thrown by the core when an address cannot be used or a call cannot be started. */
public class LinphoneCoreException extends Exception {

    public LinphoneCoreException(String message) {
        super(message);
    }
}
