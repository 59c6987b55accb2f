/*
 * Fills a HotlineExtension field by field while walking pull-parser events from the opening
 * hotline tag to its matching close. Attributes and nested attachments are handled on start tags.
 * The name of the current open child decides which field receives text. The loop stops only on the
 * closing hotline tag and leaves the parser there.
 */
package com.welsanor.hkbu.chat.xmpp;

import android.util.Log;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import unnamed.AttachmentExtension;
import unnamed.HotlineExtension;

public class HotlineExtensionProvider extends ExtensionElementProvider {

    @Override
    public Element parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException {
        // Fields whose elements are absent from the XML keep the initial values this object starts
        // with.
        HotlineExtension ext = new HotlineExtension();
                int evtType = parser.getEventType();
                String tagName = "";
                boolean finished = false;
                Log.e("HotlineExtensionProvider", "starting loop parser is " + parser.getAttributeCount() + " parser.getText() " + parser.getText());
                        parser.require(XmlPullParser.START_TAG, "http://www.welsanor.com/im", "hotline");
                // This value is used only by the log line in the loop; the first START_TAG case
                // overwrites it.
                tagName += parser.getName();
		while (!finished)
        {
                Log.e("HotlineExtensionProvider", "evtType is " + evtType + " parser.getText() is " + parser.getText() + " tagName is " + tagName);
                switch (evtType) {
                        case XmlPullParser.START_TAG:
                                tagName = parser.getName();
                        if ("hotline".equals(tagName))
                {
                        // The agent id comes from the hotlineid attribute, not from child text.
                        ext.agentId = parser.getAttributeValue(null, "hotlineid");

		Log.e("HotlineExtensionProvider", "evtType is " + evtType + "  hotline.hotline_id  is " + ext.agentId);
                }
				else if ("attachment".equals(tagName))
                {
                        // A separate FileAttachmentExtensionProvider instance parses the
                        // attachment subtree, and this loop resumes from whatever event that call
                        // leaves the parser on.
                        ext.attachment = (AttachmentExtension) new FileAttachmentExtensionProvider().parse(parser);
                }
                        break;
                case XmlPullParser.TEXT:
                        if (tagName.equals("flag"))
                        {
                                // Flag text that is not a plain integer, such as letters or padded
                                // whitespace, makes parseInt throw and aborts the hotline parse;
                                // <flag>3</flag> gives flag 3.
                                ext.flag = Integer.parseInt(parser.getText());
                        }
                        else if (tagName.equals("student"))
                {
                        ext.student = parser.getText();
                }
                        else if (tagName.equals("body"))
                {
                        ext.body = parser.getText();
                }
                        break;

                        case XmlPullParser.END_TAG:
                                // Closing child tags clear tagName, so text after them (whitespace
                                // between elements) belongs to no field. Only the closing hotline
                                // tag ends the loop.
                                tagName = parser.getName();
				if (tagName.equals("hotline"))
                        {
                                finished = true;
                        }
                                tagName = "";
		}
                if (!finished){
                        evtType = parser.next();
                }
        }
        Log.e("HotlineExtensionProvider", "returning object " + ext);
		return ext;
    }
}
