/*
 * Extracts the text of a kicked element into a KickedPacketExtension as the room jid. It stops at
 * the first end tag and leaves the parser positioned on it.
 */
package com.welsanor.hkbu.chat.xmpp;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import unnamed.KickedPacketExtension;

/** 
 * Provider for the kicked packet extension 
 */  
public class KickedExtensionProvider extends ExtensionElementProvider{  

    public KickedExtensionProvider(){  
    }  

    @Override
    public Element parse(XmlPullParser parser, int arg1) throws XmlPullParserException, IOException, SmackException {  
        int evtType = parser.getEventType();  
        String roomJid = "";  
        boolean finished = false; 

        // Checks that the parser starts on the kicked start tag in this namespace; otherwise
        // require throws before anything is read.
        parser.require(XmlPullParser.START_TAG, "http://www.welsanor.com/im", "kicked");  

        while(!finished){
            switch(evtType){
            case XmlPullParser.TEXT:
                // An empty <kicked/> produces no text event, so the room jid stays the empty
                // string.
                roomJid = parser.getText();
                break;
            case XmlPullParser.END_TAG:
                finished = true;
                break;
            }  

            if (!finished)
                evtType = parser.next();  
        }  

        return new KickedPacketExtension(roomJid);  
    } 
}
