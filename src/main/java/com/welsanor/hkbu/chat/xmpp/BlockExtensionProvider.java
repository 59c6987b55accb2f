/*
 * Turns a block element into a BlockPacketExtension that pairs its blockedmid attribute with its
 * text. Events are read from the start tag to the first end tag; the start tag supplies the id and
 * any text event supplies the jid.
 */
package com.welsanor.hkbu.chat.xmpp;

import android.util.Log;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import unnamed.BlockPacketExtension;

/**
 * Parses the <block xmlns="http://www.welsanor.com/im" blockedmid="..."> extension
 * together with its text content.
 */
public class BlockExtensionProvider extends ExtensionElementProvider {

	@Override
	public Element parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException {
		boolean done = false;

		// Stays empty when the element has no text, for example <block blockedmid="7"/>.
		String blockedJid = "";
		String blockedId = "";
		
		int eventType = parser.getEventType();
		
		parser.require(XmlPullParser.START_TAG, "http://www.welsanor.com/im", "block");
		
		while (!done) {
			switch (eventType) {
			case XmlPullParser.END_TAG:
				done = true;
				break;
			case XmlPullParser.TEXT:
				try {
					blockedJid = parser.getText();
				} catch (Throwable t) {
					// keep the previous text
				}
				break;
			case XmlPullParser.START_TAG:
				// Null when the attribute is absent, since XmlPullParser returns null for a
				// missing attribute.
				blockedId = parser.getAttributeValue(null, "blockedmid");
				
				break;
			default:
				break;
			}

			if (!done) {
				eventType = parser.next();
			}
		}
		
		Log.e("MUCExtensionProvider", "returning object");
		
		return new BlockPacketExtension(blockedId,blockedJid);
	}

}
