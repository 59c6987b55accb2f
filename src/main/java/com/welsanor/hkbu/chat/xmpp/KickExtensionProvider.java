/*
 * Reads a kick element's text as the jid of a KickPacketExtension. The element is treated as flat:
 * the first end tag of any name stops the loop. So <kick>X</kick> yields X, and no text after that
 * first closing tag is read.
 */
package com.welsanor.hkbu.chat.xmpp;

import android.util.Log;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import unnamed.KickPacketExtension;

public class KickExtensionProvider extends ExtensionElementProvider {

    @Override
    public Element parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException {
        int evtType = parser.getEventType();
        String tagName = "";
        String jid = "";
        boolean finished = false;
		Log.e("KickExtensionProvider", "starting loop parser is " + parser.getAttributeCount() + " parser.getText() " + parser.getText());
			parser.require(XmlPullParser.START_TAG, "http://www.welsanor.com/im", "kick");
        // Used only by the log line in the loop.
        tagName += parser.getName();
		while (!finished)
        {
                Log.e("KickExtensionProvider", "evtType is " + evtType + " parser.getText() is " + parser.getText() + " tagName is " + tagName);
			switch (evtType)
                {
                        // Any end tag finishes the loop and leaves the parser on it; if no text
                        // came before it, the jid stays empty.
                        case XmlPullParser.END_TAG:
                                finished = true;
                                break;
                        case XmlPullParser.TEXT:
			try
                    {
                                    // Later text events overwrite earlier ones, so the last text
                                    // before the first end tag wins.
                                    jid = parser.getText();
                    }
					catch (Throwable t) {
                    }
                            break;
                }
                if (!finished){
                        evtType = parser.next();
                }
        }
        Log.e("KickExtensionProvider", "returning object");
		return new KickPacketExtension(jid);
    }
}
