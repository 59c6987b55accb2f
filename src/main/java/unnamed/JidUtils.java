/*
 * Null-tolerant helpers that cut a JID string into its bare JID, resource or local part; the bare
 * JID and local part come from jxmpp's XmppStringUtils. The SSO id, room name, display name and
 * formatted form are all the local part, so changing getLocalPart changes all four.
 */
package unnamed;

import org.jxmpp.util.XmppStringUtils;

/**
 * Splits XMPP addresses. A part that is not there is returned as "".
 */
public class JidUtils {

    public static String getBareJid(String jid) {
        return jid == null ? "" : XmppStringUtils.parseBareJid(jid);
    }

    /** Everything after the first '/', so a room nickname that is itself a full JID stays whole. */
    public static String getResource(String jid) {
        if (jid == null) {
            return "";
        }
        int slash = jid.indexOf('/');
        return slash < 0 ? "" : jid.substring(slash + 1);
    }

    public static String getLocalPart(String jid) {
        return jid == null ? "" : XmppStringUtils.parseLocalpart(jid);
    }

    /** The SSO id is the local part of a user's JID. */
    public static String toSsoId(String jid) {
        return getLocalPart(jid);
    }

    public static String toMucRoom(String jid) {
        return getLocalPart(jid);
    }

    /** The text shown for a JID: its local part. */
    public static String toDisplayName(String jid) {
        return getLocalPart(jid);
    }

    public static String formatJid(String jid) {
        return getLocalPart(jid);
    }
}
