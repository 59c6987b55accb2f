/*
 * Turns an avatar element into an AvatarPacketExtension holding a time in milliseconds, read from
 * its time attribute or taken from the clock when that attribute is absent. Parsing walks
 * pull-parser events from the start tag and stops on the first end tag, leaving the parser there.
 */
package com.welsanor.hkbu.chat.xmpp;

import android.util.Log;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import unnamed.AvatarPacketExtension;

/**
 * Parses the <avatar xmlns="http://www.welsanor.com/im" time="..."/> extension.
 * Falls back to the current time when no time attribute is present.
 */
public class AvatarExtensionProvider extends ExtensionElementProvider {

	@Override
	public Element parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException {
		int eventType = parser.getEventType();
		boolean done = false;
		
		long time = 0l;
		
		// Throws unless the parser sits on this start tag, so the first loop pass always sets time
		// and the 0 above is never returned.
		parser.require(XmlPullParser.START_TAG, "http://www.welsanor.com/im", "avatar");

		while (!done) {
			switch (eventType) {
			case XmlPullParser.END_TAG:
				done = true;
				break;
			case XmlPullParser.START_TAG:
				if (parser.getAttributeValue(null, "time") != null) {
					// A non-numeric value makes Long.parseLong throw NumberFormatException out of
					// parse.
					time = Long.parseLong(parser.getAttributeValue(null, "time"));
				}else{
					time = System.currentTimeMillis();
				}
				
				break;
			default:
				break;
			}

			if (!done) {
				eventType = parser.next();
			}
		}
		
		Log.e("MUCExtensionProvider", "returning object");
		
		return new AvatarPacketExtension(time);
	}

}
