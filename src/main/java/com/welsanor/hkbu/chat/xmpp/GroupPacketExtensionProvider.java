/*
 * Builds a GroupExtension from a group element by walking pull-parser events until a closing group
 * or message tag is reached. The action and time come from the group tag's attributes. The name of
 * the most recently opened tag decides whether text goes into the jid list or the message id. The
 * loop leaves the parser on that closing tag.
 */
package com.welsanor.hkbu.chat.xmpp;

import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import unnamed.GroupExtension;

public class GroupPacketExtensionProvider extends ExtensionElementProvider {

	@Override
	public Element parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException {
		// Default action only; require below guarantees the first event is the group start tag,
		// which replaces it.
		GroupExtension.GroupAction actionType = GroupExtension.GroupAction.INVITE;
		int evtType = parser.getEventType();   
		String tagName = ""; 
		ArrayList<String> jids = new ArrayList<String>(); 
		String msgId = ""; 
		parser.require(XmlPullParser.START_TAG, "http://www.welsanor.com/im", "group"); 
		boolean finished = false;
		long time = 0;
		while (!finished) { 
			switch (evtType) { 
			case XmlPullParser.START_TAG: 

				if (parser.getName().equals("group")) { 
					parser.getAttributeValue(null, "time");
					// A missing or non-numeric time attribute makes parseLong throw, which aborts
					// the whole parse.
					time = Long.parseLong(parser.getAttributeValue(null, "time"));
					// Any action other than invite, compared case-insensitively, maps to LEAVE.
					if (parser.getAttributeValue(null, "action").equalsIgnoreCase(GroupExtension.GroupAction.INVITE.toString())) { 
						actionType = GroupExtension.GroupAction.INVITE; 
					} 
					else 
					{ 
						actionType = GroupExtension.GroupAction.LEAVE; 
					} 
				} 

				tagName = ""; 
				tagName += parser.getName(); 
				break; 
			case XmlPullParser.TEXT: 
				// Each jid element adds one entry, so <jid>a</jid><jid>b</jid> gives [a, b], while
				// a repeated msgId keeps only its last value.
				if ("jid".equals(tagName)) { 
					jids.add(parser.getText()); 
				} else if ("msgId".equals(tagName)) { 
					msgId = parser.getText(); 
				} 
				break; 
			case XmlPullParser.END_TAG: 
				tagName = ""; 
				tagName += parser.getName(); 
				if(tagName.equals("message")||tagName.equals("group")) 
				{ finished = true; } 
				// Text after a closing tag (whitespace between elements) belongs to no field.
				tagName = "";
			} 
			if (!finished) 
				evtType = parser.next(); 
		} 
		Log.e("GroupExtensionProvider", "returning object"); 
		return new GroupExtension(actionType,jids,msgId,time); 
	}

}
