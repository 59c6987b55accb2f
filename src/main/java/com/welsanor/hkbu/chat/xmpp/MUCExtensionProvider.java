/*
 * Turns a muc element into a MucPacketExtension that holds a join or leave action, a jid and a
 * message id. Pull-parser events are walked from the opening muc tag, and its action attribute
 * sets the action. The name of the latest open tag decides whether text goes into jid or msgId.
 * The loop ends on a closing muc or message tag and leaves the parser there.
 */
package com.welsanor.hkbu.chat.xmpp;

import android.util.Log;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import unnamed.MucPacketExtension;
import unnamed.ValueChecks;

public class MUCExtensionProvider extends ExtensionElementProvider {

    @Override
    public Element parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException {
        int evtType = parser.getEventType();
        String rootTagName = "";
        String tagName = "";
        String jid = "";
        String msgId = "";
                // Stays null only until the first loop pass; require guarantees that pass sees the
                // muc start tag, and that tag always assigns an action.
                MucPacketExtension.Action actionType = null;
                boolean finished = false;
        Log.e("MUCExtensionProvider", "starting loop parser is " + parser.getAttributeCount() + " parser.getText() " + parser.getText());
			parser.require(XmlPullParser.START_TAG, "http://www.welsanor.com/im", "muc");
        // Used only by the log line inside the loop.
        rootTagName += parser.getName();
		while (!finished)
        {
                Log.e("MUCExtensionProvider", "evtType is " + evtType + " parser.getText() is " + parser.getText() + " tagName is " + rootTagName);
			switch (evtType)
                {
                        case XmlPullParser.START_TAG:
                            if (parser.getName().equals("muc"))
                            {
                                    String action = parser.getAttributeValue(null, "action");
                                    Log.e("MUCExtensionProvider", "action is " + action);
						// Only an action that passes ValueChecks.isNotEmpty and equals join,
						// ignoring case, gives JOIN; a missing attribute, leave, or any other
						// value gives LEAVE.
						if (ValueChecks.isNotEmpty(action) && action.equalsIgnoreCase("join"))
                            {
                                    actionType = MucPacketExtension.Action.JOIN;
                            }
                            else
                            {
                                    actionType = MucPacketExtension.Action.LEAVE;
                            }
					Log.e("MUCExtensionProvider", "actionType is " + actionType);
					}
					tagName = "";
                            tagName += parser.getName();
				break;
                    case XmlPullParser.TEXT:
				try
                    {
					// For <muc action="join"><jid>X</jid><msgId>7</msgId></muc> this stores jid X
					// and msgId 7; a repeated element keeps its last value.
					if ("jid".equals(tagName))
                    {
						jid = parser.getText();
                    } else if ("msgId".equals(tagName))
                    {
						msgId = parser.getText();
                    }
                }
				catch (Throwable t) {
                }
                        break;
                    case XmlPullParser.END_TAG:
                                tagName = "";
                                tagName += parser.getName();
				if (tagName.equals("message") || tagName.equals("muc"))
                    {
					finished = true;
                    }
				// Text after a closing tag (whitespace between elements) belongs to no field.
				tagName = "";
}
                        // Skipped once finished, so the parser stays on the closing tag rather
                        // than moving past it.
                        if (!finished)
                        evtType = parser.next();
                }
                Log.e("MUCExtensionProvider", "returning object");
			return new MucPacketExtension(actionType, jid, msgId);
        }

}
