/*
 * Turns a message stanza stored as a string back into a Smack Message. It runs an XmlPullParser
 * over the string, moves it to the first start tag, and hands it to
 * PacketParserUtils.parseMessage.
 */
package unnamed;

import android.util.Log;

import java.io.IOException;
import java.io.StringReader;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class XmppStringParser {

    public static Message parse(String msgString) throws IOException, SmackException, XmlPullParserException {
        Message result = null;
        StringReader inputStream = new StringReader(msgString);

        XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
        XmlPullParser parser = parserFactory.newPullParser();
        parser.setInput(inputStream);
        // Smack's message parser reads the namespace of each element, and the pull parser reports
        // namespaces only when this feature is on.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);

        int eventType = parser.getEventType();

        // When the first event after the document start is not a start tag, no parsing happens and
        // null is returned.
        if (eventType == XmlPullParser.START_DOCUMENT) { // message starts
            int elementType = parser.next();

            if (elementType == XmlPullParser.START_TAG) { // message starts to parse
                Log.v("XmppStringParser", "Before parse the message with parser:" + parser);
                // parseMessage expects the parser to sit on the message's opening tag, which the
                // next() call above has moved it to.
                result = PacketParserUtils.parseMessage(parser);
                Log.v("XmppStringParser", "After parse the message with result:" + result);
            }
        }

        return result;
    }

}
