/*
 * Parses an attachment element from a Smack XML pull parser into an AttachmentExtension. The
 * single parse method advances the parser one event at a time and remembers the name of the latest
 * start tag, so each following text event can be routed to the matching field. It stops at the
 * first closing message or attachment tag and builds the extension from whatever fields were
 * filled, with defaults for the rest. Any exception along the way makes the result null.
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

/**
 * Reads the child elements of an attachment into an AttachmentExtension, keyed by the most recent
 * start tag seen.
 */
public class FileAttachmentExtensionProvider extends ExtensionElementProvider {

    /**
     * The initialDepth argument is not used; the loop ends only on the name of an end tag.
     */
    @Override
    public Element parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException {

        AttachmentExtension embededRet = null;
        try {
            // Defaults differ: a missing fid leaves id as an empty string, while a missing
            // fileName or fileType stays null.
            String id = "", fname = null, ftype = null;
            long size = -1;
            boolean thumbnail = false;
            int attachmentType = -1;
            boolean done = false;
            String tagName = "";
            Log.e("FrSIPEmbededExtensionProvider", "starting loop parser is "
                    + parser.getAttributeCount() + " parser.getText() " + parser.getText());
            while (!done) {
                int evtType = parser.next();
                Log.e("FrSIPEmbededExtensionProvider",
                        "evtType is " + evtType + " parser.getText() is " + parser.getText()
                                + " tagName is " + tagName);
                switch (evtType) {
                    case XmlPullParser.START_TAG:
                        // String concatenation turns a null name into the text "null", so tagName
                        // is never null and the equals checks below cannot throw.
                        tagName = "" + parser.getName();
                        break;
                    case XmlPullParser.END_TAG:
                        tagName = "" + parser.getName();
                        // Parsing ends at whichever of these two closes first, and the parser is
                        // left on that end tag.
                        if (tagName.equals("message") || tagName.equals("attachment"))
                            done = true;
                        // Text after a closing tag (whitespace between elements) belongs to no field.
                        tagName = "";
                        break;
                    case XmlPullParser.TEXT:
                        if ("fid".equals(tagName)) {
                            id = parser.getText();
                            Log.e("FrSIPEmbededExtensionProvider", "id is " + id
                                    + " parser.getText() is " + parser.getText());
                        } else if ("fileName".equals(tagName)) {
                            fname = parser.getText();
                            Log.e("FrSIPEmbededExtensionProvider", "fname is " + fname
                                    + " parser.getText() is " + parser.getText());
                        } else if ("fileSize".equals(tagName)) {
                            try {
                                // For example, a fileSize text of "12a" throws here, and size
                                // stays -1.
                                size = Long.parseLong(parser.getText());
                            } catch (Throwable t) {
                                // an unparsable size keeps the default of -1
                            }
                            Log.e("FrSIPEmbededExtensionProvider", "size is " + size
                                    + " parser.getText() is " + parser.getText());
                        } else if ("fileType".equals(tagName)) {
                            ftype = parser.getText();
                            Log.e("FrSIPEmbededExtensionProvider", "ftype is " + ftype
                                    + " parser.getText() is " + parser.getText());
                        } else if ("thumbnail".equals(tagName)) {
                            // Only the exact texts "true" or "1" count; "TRUE" or " true" set
                            // thumbnail to false.
                            if (parser.getText().equals("true") || parser.getText().equals("1"))
                                thumbnail = true;
                            else
                                thumbnail = false;
                            Log.e("FrSIPEmbededExtensionProvider", "thumbnail is " + thumbnail
                                    + " parser.getText() is " + parser.getText());
                        } else if ("attachmentType".equals(tagName)) {
                            // Unlike fileSize, a text such as "abc" here is not caught locally, so
                            // the outer catch discards the whole extension and parse returns null.
                            attachmentType = Integer.parseInt(parser.getText());
                            Log.e("FrSIPEmbededExtensionProvider",
                                    "attachment type is " + attachmentType
                                            + " parser.getText() is " + parser.getText());
                        }
                        break;
                }

            }

            // The first constructor argument is always passed as null.
            embededRet = new AttachmentExtension(null, id, fname, ftype, size, thumbnail,
                    attachmentType);
            // If serializing for this log throws, the outer catch still turns the result into
            // null.
            Log.e("FrSIPEmbededExtensionProvider", "rcv is " + embededRet.toXmlNamespaced());
        } catch (Throwable t) {
            // any parsing failure yields no extension
            embededRet = null;
        }

        // Callers must expect null both on parse failure and on malformed values.
        return embededRet;

    }

}
