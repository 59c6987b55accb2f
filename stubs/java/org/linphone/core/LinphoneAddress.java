// Stand-in for the SIP engine's (liblinphone) org.linphone.core.LinphoneAddress.
package org.linphone.core;

/** A SIP address: sip:user@domain with an optional display name. */
public class LinphoneAddress {

    private final String userName;
    private final String domain;
    private String displayName;

    public LinphoneAddress(String userName, String domain, String displayName) {
        this.userName = userName;
        this.domain = domain;
        this.displayName = displayName;
    }

    /** Parses "sip:user@domain", "user@domain" or "user"; the domain is null when none is given. */
    public static LinphoneAddress parse(String uri) {
        String rest = uri.trim();
        if (rest.startsWith("sip:")) {
            rest = rest.substring(4);
        } else if (rest.startsWith("sips:")) {
            rest = rest.substring(5);
        }
        // URI parameters are dropped, and a port stays inside the domain: "a@h:5060" gives domain
        // "h:5060", where liblinphone reports the port apart.
        int params = rest.indexOf(';');
        if (params >= 0) {
            rest = rest.substring(0, params);
        }
        int at = rest.indexOf('@');
        if (at < 0) {
            return new LinphoneAddress(rest, null, null);
        }
        return new LinphoneAddress(rest.substring(0, at), rest.substring(at + 1), null);
    }

    public String getUserName() {
        return userName;
    }

    public String getDomain() {
        return domain;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String asStringUriOnly() {
        return "sip:" + userName + (domain == null ? "" : "@" + domain);
    }

    @Override
    public String toString() {
        return (displayName == null ? "" : "\"" + displayName + "\" ") + "<" + asStringUriOnly() + ">";
    }
}
