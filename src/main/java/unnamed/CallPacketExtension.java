/*
 * Models a Smack packet extension for call signalling that carries a call state, a media type and
 * an optional body, and renders it as a call element in a fixed namespace. Static parsers map
 * state and type names back to the enums.
 */
package unnamed;

import org.jivesoftware.smack.packet.PacketExtension;

public class CallPacketExtension implements PacketExtension {

    public CallState state;
    public CallType type;

    public enum CallType {

        AUDIO,
        VIDEO
    }

    public enum CallState {

        DIALING,
        ANSWERED,
        REJECTED,
        CANCELED,
        INITIATING,
        CONFERENCING,
        LEAVING
    }

    public String content;

    @Override
    public CharSequence toXML() {
        return toXmlString();
    }

    public static CallType parseType(String str) {
        // Matching ignores case, and anything unrecognised, including null, yields null.
        return ("" + str).equalsIgnoreCase("AUDIO") ? CallType.AUDIO : ("" + str).equalsIgnoreCase("VIDEO") ? CallType.VIDEO : null;
    }

    public static CallState parseState(String str) {
        return ("" + str).equalsIgnoreCase("dialing") ? CallState.DIALING : ("" + str).equalsIgnoreCase("ANSWERED") ? CallState.ANSWERED : ("" + str).equalsIgnoreCase("REJECTED") ? CallState.REJECTED : ("" + str).equalsIgnoreCase("CANCELED") ? CallState.CANCELED : ("" + str).equalsIgnoreCase("INITIATING") ? CallState.INITIATING : ("" + str).equalsIgnoreCase("CONFERENCING") ? CallState.CONFERENCING : ("" + str).equalsIgnoreCase("LEAVING") ? CallState.LEAVING : null;
    }

    public CallPacketExtension(CallState state, CallType type, String content) {
        this.state = state;
        this.type = type;
        this.content = content;
    }

    @Override
    public String getElementName() {
        return "call";
    }

    @Override
    public String getNamespace() {
        return "http://www.welsanor.com/im";
    }

    public String toXmlString() {
        // For example, AUDIO and ANSWERED with empty content give a self-closing element with
        // type='audio' state='answered'. With content, the body is placed between opening and
        // closing tags. A null type or state is written as the text null.
        return "<call xmlns = '" + getNamespace() + "'" + " type='" + (type == null ? null : type.toString().toLowerCase()) + "'" + " state='" + (state == null ? null : state.toString().toLowerCase()) + (ValueChecks.isEmpty(content) ? "'/>" : "'>" + content + "</call>");
    }
}
