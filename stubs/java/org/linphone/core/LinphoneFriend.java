// Stand-in for the SIP engine's (liblinphone) org.linphone.core.LinphoneFriend.
package org.linphone.core;

/** A SIP contact whose presence the core follows; presence stays as last set. */
public class LinphoneFriend {

    private final LinphoneAddress address;
    private OnlineStatus status = OnlineStatus.Offline;

    public LinphoneFriend(LinphoneAddress address) {
        this.address = address;
    }

    public LinphoneAddress getAddress() {
        return address;
    }

    public OnlineStatus getStatus() {
        return status;
    }

    /**
     * Only this sets status; no presence notification updates it here.
     */
    public void setStatus(OnlineStatus status) {
        this.status = status;
    }
}
