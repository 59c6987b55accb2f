/*
 * Represents an XMPP packet extension that carries a screen-sharing session ID as the element's
 * text, with its state as a lowercase attribute.
 */
package unnamed;

import org.jivesoftware.smack.packet.PacketExtension;

public class ScreenSharingExtension implements PacketExtension {
    public String sessionId;
    ScreenSharingStates.SharingState state;



    public ScreenSharingExtension(String sessionId, ScreenSharingStates.SharingState state){
        this.sessionId = sessionId;
        this.state = state;
    }


    public ScreenSharingExtension(String sessionId, String state){
        this.sessionId = sessionId;
        // The string is parsed without regard to case; an unknown value leaves state null.
        this.state = ScreenSharingStates.parseState(state);

    }

    @Override
    public String getElementName() {
        return "screensharing";
    }

    @Override
    public String getNamespace() {
        return "http://www.welsanor.com/im";
    }

    @Override
    public CharSequence toXML() {
        return buildXml();
    }

    /**
     * For example, session s1 with state Accepted gives a screensharing element with the
     * namespace, state ='accepted' and text s1; state must not be null or toString throws.
     */
    public String buildXml(){
        return "<" + getElementName()
                + " xmlns = '" + getNamespace() + "'" +
                " state ='" + state.toString().toLowerCase() +"'" +
                ">"
                + sessionId +
                "</" + getElementName() + ">";
    }
}
