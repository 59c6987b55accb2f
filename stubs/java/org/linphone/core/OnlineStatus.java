// Stand-in for the SIP engine's (liblinphone) org.linphone.core.OnlineStatus.
package org.linphone.core;

/** A SIP friend's presence. */
public enum OnlineStatus {
    Offline, Online, Busy, BeRightBack, Away, OnThePhone, OutToLunch, DoNotDisturb, StatusMoved, StatusAltService, Pending
}
