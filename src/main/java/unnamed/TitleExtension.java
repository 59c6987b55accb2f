/*
 * A Smack packet extension that carries a text in a "title" element under its own namespace,
 * stamped with a time attribute. toXML hands off to buildXml, which writes the element by hand.
 */
package unnamed;

import org.jivesoftware.smack.packet.PacketExtension;

public class TitleExtension implements PacketExtension {

    String text;
    String time;

    @Override
    public CharSequence toXML() {
        return buildXml();
    }

    public String getText() {
        return text;
    }

    public TitleExtension(String text) {
        this.text = text;
        // By default the stamp is the current epoch time in milliseconds, written as a decimal
        // string.
        this.time = "" + System.currentTimeMillis();
    }

    public TitleExtension(String text, String time) {
        this.time = time;
        this.text = text;
    }

    @Override
    public String getElementName() {
        return "title";
    }

    @Override
    public String getNamespace() {
        return "http://www.welsanor.com/im";
    }

    public String buildXml() {
        StringBuilder builder = new StringBuilder();

        builder.append("<" + this.getElementName());
        builder.append(" xmlns = '" + this.getNamespace() + "'");
        builder.append(" time='" + time + "'");
        builder.append(">");
        // Only the text is escaped. The time is written as given, so it must not contain a quote
        // character.
        builder.append(StringEncoder.escape(text));
        builder.append("</" + this.getElementName() + ">");

        return builder.toString();
    }
}
