/*
 * Collects the text of an outgoing element into an OutgoingExtension. It advances the parser
 * before inspecting each event, so the event current on entry is skipped. It stops on the closing
 * outgoing tag.
 */
package com.welsanor.hkbu.chat.xmpp;

import android.util.Log;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import unnamed.OutgoingExtension;

/**
 * Provider for the outgoing extension.
 */

public class OutgoingExtensionProvider extends ExtensionElementProvider {
    @Override
    public Element parse(XmlPullParser xpp, int arg1)
            throws XmlPullParserException, IOException, SmackException {
        boolean done = false;
        String Message = null;
        int evtType;
        Log.e("FrSIPEmbededExtensionProvider", "starting loop parser is " + xpp.getAttributeCount() + " parser.getText() " + xpp.getText());
        while (!done) {
            evtType = xpp.next();

            String tagName = "";
            // getName returns null on text events, so tagName becomes the string "null" there; it
            // is compared only on end tags.
            tagName += xpp.getName();
            Log.e("FrSIPEmbededExtensionProvider", "evtType is " + evtType + " parser.getText() is " + xpp.getText() + " tagName is " + tagName);
            switch (evtType) {
                case XmlPullParser.TEXT:
                    try {
                        // Each text event overwrites Message, so the last text before the closing
                        // tag wins; with no text, Message stays null.
                        Message = xpp.getText();
                    } catch (Throwable t) {
                    }
                    break;

                case XmlPullParser.END_TAG:
                    done = tagName.equals("outgoing");
                    break;
            }

        }
        return new OutgoingExtension(Message);
    }
}
