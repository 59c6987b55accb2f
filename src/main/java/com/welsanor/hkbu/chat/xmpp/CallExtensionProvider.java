/*
 * Turns a call element into a CallPacketExtension built from its state and type attributes and its
 * text. The loop reads events from the start tag to the first end tag. It converts the attributes
 * with CallPacketExtension.parseState and parseType and keeps the last text seen, while the
 * logging along the way traces each step.
 */
package com.welsanor.hkbu.chat.xmpp;

import android.util.Log;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import unnamed.CallPacketExtension;

/**
 * Parses the <call xmlns="http://www.welsanor.com/im" state="..." type="..."> extension
 * together with its text content.
 */
public class CallExtensionProvider extends ExtensionElementProvider {

	@Override
	public Element parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException {
		String callTarget = "";
		int eventType = parser.getEventType();
		boolean done = false;
		
		// Both would stay null only if no start tag were seen; the require below makes the call
		// start tag the loop's first event.
		CallPacketExtension.CallState actionType = null;
		CallPacketExtension.CallType callType = null;
		
		Log.e("MUCExtensionProvider", "starting loop parser is " + parser.getAttributeCount() + " parser.getText() " + parser.getText());
		
		parser.require(XmlPullParser.START_TAG, "http://www.welsanor.com/im", "call");
		
		// Read once at the start tag and used only in the log lines.
		String tagName = "" + parser.getName();

		
		while (!done) {
			Log.e("MUCExtensionProvider", "evtType is " + eventType + " parser.getText() is " + parser.getText() + " tagName is " + tagName);
	
			switch (eventType) {
			case XmlPullParser.END_TAG:
				done = true;
				break;
			case XmlPullParser.TEXT:
				try {
					// An element with no text, such as <call state="..."/>, leaves callTarget
					// empty.
					callTarget = parser.getText();
				} catch (Throwable t) {
					// keep the previous text
				}
				
				break;
			case XmlPullParser.START_TAG:
				String action = parser.getAttributeValue(null, "state");
				
				Log.e("MUCExtensionProvider", "action is " + action);
				
				// A missing state attribute reaches parseState as null.
				actionType = CallPacketExtension.parseState(action);
				
				String type = parser.getAttributeValue(null,  "type");
				
				Log.e("MUCExtensionProvider", "type is " + type);
				
				callType = CallPacketExtension.parseType(type);
				
				Log.e("MUCExtensionProvider", "actionType is " + actionType);
				Log.e("MUCExtensionProvider", "callType is " + callType);
				
				break;
			default:
				break;
			}

			if (!done) {
				eventType = parser.next();
			}
		}
		
		Log.e("MUCExtensionProvider", "returning object");
		
		return new CallPacketExtension(actionType, callType, callTarget);
	}

}
