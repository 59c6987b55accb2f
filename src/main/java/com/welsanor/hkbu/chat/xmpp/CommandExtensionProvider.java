/*
 * Turns a command element into a CommandExtension holding its type attribute and text. Unlike the
 * other providers here, it keeps reading until the end tag named command, so end tags of nested
 * child elements do not stop it early. The type comes only from the command start tag, mapped with
 * CommandExtension.fromName.
 */
package com.welsanor.hkbu.chat.xmpp;

import android.util.Log;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import unnamed.CommandExtension;

/**
 * Parses the <command xmlns="http://www.welsanor.com/im" type="..."> extension
 * together with its text content.
 */
public class CommandExtensionProvider extends ExtensionElementProvider {

	@Override
	public Element parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException {
		int eventType = parser.getEventType();
		boolean done = false;
		CommandExtension.CommandType lastType = null;
		// Stays null when no text event occurs, for example <command type="x"/>.
		String lastText = null;
		
		Log.v("CommandExtensionProvide", "starting loop parser is " + parser.getAttributeCount() + " parser.getText() " + parser.getText());
		
		parser.require(XmlPullParser.START_TAG, "http://www.welsanor.com/im", "command");
		
		String tagName = "";
		
		while (!done) {
			Log.v("CommandExtensionProvide", "evtType is " + eventType + " parser.getText() is " + parser.getText() + " tagName is " + tagName);
	
			switch (eventType) {
			case XmlPullParser.START_TAG:
				
				tagName = parser.getName();
				
				// Start tags of child elements pass through without changing lastType.
				if (tagName.equals("command")) {
					String type = parser.getAttributeValue(null, "type");
					
					Log.v("CommandExtensionProvide", "command type is " + type);
					
					lastType =  CommandExtension.fromName(type);
				}
				
				break;				
			case XmlPullParser.TEXT:
				
				try {
					// Each text event overwrites the previous one, so text between or after
					// children can replace earlier content; the last text before the closing tag
					// wins.
					lastText = parser.getText();
				} catch (Throwable t) {
					// no text this time.
				}
				
				break;
			case XmlPullParser.END_TAG:
				
				tagName = parser.getName();
				// Only the name is checked, not the namespace.
				done = tagName.equals("command");
				break;
				
			default:
				break;
			
			}

			if (!done) {
				eventType = parser.next();
			}
		}
		
		Log.v("CommandExtensionProvide", "returning object");
		
		return new CommandExtension(lastType,lastText);
	}

}
