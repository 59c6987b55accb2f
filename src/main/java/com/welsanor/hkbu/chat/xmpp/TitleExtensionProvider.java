package com.welsanor.hkbu.chat.xmpp;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import unnamed.TitleExtension;

public class TitleExtensionProvider extends ExtensionElementProvider {

    @Override
    public Element parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException {
        boolean done = false;
        String text = "";
        String time = "";
        int eventType = parser.getEventType();
        // Throws XmlPullParserException unless the parser is on this start tag.
        parser.require(XmlPullParser.START_TAG, "http://www.welsanor.com/im", "title");

        while (!done) {

            switch (eventType) {
                case XmlPullParser.START_TAG:
                    if (parser.getAttributeValue(null, "time") != null) {
                        time = parser.getAttributeValue(null, "time");
                    } else {
                        // Fallback so time is never empty: the current epoch milliseconds as a
                        // decimal string.
                        time = "" + System.currentTimeMillis();
                    }
                    break;
                case XmlPullParser.END_TAG:
                    // Stops at the first end tag, which for a text-only title is its own closing
                    // tag; the parser is left on that tag.
                    done = true;
                    break;
                case XmlPullParser.TEXT:
                    try {
                        // Keeps only the last text event; text stays "" if the element has none.
                        text = parser.getText();
                    } catch (Throwable e) {
                    }
                    break;
            }
            if (!done) {
                eventType = parser.next();
            }
        }

        return new TitleExtension(text, time);
    }

}
