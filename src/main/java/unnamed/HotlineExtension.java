/*
 * Smack packet extension that carries a hotline state change or message as a hotline element.
 * Callers build it with one of the constructors and set extra public fields such as caseNumber or
 * studentFlag. Smack gets the XML through toXML, which goes to buildXml just as toString does.
 * buildXml wraps the flag-dependent content of buildInnerXml in an element whose hotlineid
 * attribute is the agentId field, escaping each text value. parseStatus turns a status word into
 * the HotlineStatus values that HotlineStatusMessage shows.
 */
package unnamed;

import org.jivesoftware.smack.packet.PacketExtension;

public class HotlineExtension implements PacketExtension {

    public String caseId;
    /**
     * Package-private, and read only for flag 0, where it chooses the student element over the
     * body.
     */
    boolean studentFlag;
    public String caseNumber;
    public String agentId;
    /**
     * buildInnerXml has content cases for 0, 2 and 3; any other value gives only the flag element.
     */
    public int flag;
    public String body;
    public AttachmentExtension attachment;
    public String student;

    @Override
    public CharSequence toXML() {
        return buildXml();
    }

    public static enum HotlineStatus {
        IDLE, NEGOTIATING, HANDLING, CLOSED
    }

    /**
     * Matches the four enum names ignoring case, e.g. closed gives CLOSED. Null, empty or any
     * other word gives null, which callers must handle.
     */
    public static HotlineStatus parseStatus(String status) {

        if (ValueChecks.isNotEmpty(status)) {
            if (status.equalsIgnoreCase("idle")) {
                return HotlineStatus.IDLE;
            } else if (status.equalsIgnoreCase("NEGOTIATING")) {
                return HotlineStatus.NEGOTIATING;
            } else if (status.equalsIgnoreCase("HANDLING")) {
                return HotlineStatus.HANDLING;
            } else if (status.equalsIgnoreCase("CLOSED")) {
                return HotlineStatus.CLOSED;
            }
        }
        return null;
    }

    public HotlineExtension() {

    }

    /**
     * The first argument becomes agentId, which buildXml writes as the hotlineid attribute; the
     * case adapter passes the hotline id here.
     */
    public HotlineExtension(String agentId, String student, int state) {
        this.agentId = agentId;
        this.flag = state;
        this.student = student;
    }

    public HotlineExtension(String agent, int state, String message) {
        this.agentId = agent;
        this.flag = state;
        this.body = message;
    }

    public HotlineExtension(String agent, int state, AttachmentExtension attachment) {
        this.agentId = agent;
        this.flag = state;
        this.attachment = attachment;
    }

    @Override
    public String getElementName() {
        return "hotline";
    }

    @Override
    public String getNamespace() {
        return "http://www.welsanor.com/im";
    }

    public String buildInnerXml() {

        // E.g. flag 3 with student s1 gives a flag element holding 3 followed by a student element
        // holding s1.
        String extensionString = "<flag>" + flag + "</flag>";
        switch (flag) {
            case 0:
                if (studentFlag) {
                    extensionString += "<student>" + escapeXml(this.student) + "</student>";
                    break;
                }
                // without the student flag, falls through and is sent with a body
            case 2:
                //if attachment
                if(attachment != null) {
                    // With an attachment, the attachment's XML is followed by a fixed placeholder
                    // body; without one, the body is the escaped text, or the text null when body
                    // is null.
                    extensionString += attachment.buildXml(false);
                    extensionString += "<body>[Attachment]</body>";
                }
                else {
                    extensionString += "<body>" + escapeXml(body) + "</body>";
                }
                break;
            case 3:
                extensionString += "<student>" + escapeXml(this.student) + "</student>";
                break;
        }
        return extensionString;
    }

    public String buildXml() {
        String innerXml = buildInnerXml();
        // Attribute values go through escapeXml, quotes included, so an apostrophe in the id
        // cannot end the single-quoted attribute early.
        return "<" + getElementName() + " xmlns = '" + getNamespace() + "' hotlineid ='" + escapeXml(agentId) + "'>" + innerXml + "</" + getElementName() + ">";
    }

    /**
     * Escapes the five XML special characters; for example, a&b becomes a&amp;b. Null comes back
     * as null, which string concatenation then writes as the text null.
     */
    private static String escapeXml(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return buildXml();
    }
}
