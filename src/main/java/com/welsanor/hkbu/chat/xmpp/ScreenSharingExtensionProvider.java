/*
 * Reads a screensharing element into a ScreenSharingExtension, taking the state attribute of the
 * start tag and the element's text as the session id. The first end tag of any name ends the loop
 * and leaves the parser on it.
 */
package com.welsanor.hkbu.chat.xmpp;

import android.util.Log;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import unnamed.ScreenSharingExtension;

/** 
 * Provider for the screen sharing extension 
 */  
public class ScreenSharingExtensionProvider extends ExtensionElementProvider{  

    public ScreenSharingExtensionProvider(){  
    }  

    @Override
    public Element parse(XmlPullParser parser, int arg1) throws XmlPullParserException, IOException, SmackException {  
        int evtType = parser.getEventType();
        String state = "";
        String sessionId = "";
        boolean finished = false;

        parser.require(XmlPullParser.START_TAG, "http://www.welsanor.com/im", "screensharing");

        while(!finished){
            switch(evtType){
            case XmlPullParser.START_TAG:
                // Runs for every start tag reached, so a nested child would overwrite state, with
                // null if it lacks the attribute; because of require, the first pass always sees
                // the screensharing tag.
                state = parser.getAttributeValue(null, "state");
                break;
            case XmlPullParser.TEXT:
                try{
                    // With <screensharing state="on">S</screensharing>, sessionId becomes S and
                    // state becomes on.
                    sessionId = parser.getText();
                }catch(Throwable t){}
                break;
            case XmlPullParser.END_TAG:
                finished = true;
                break;
            }  

            if (!finished)
                evtType = parser.next();  
        }  

        Log.e("MUCExtensionProvider", "returning object");
        return new ScreenSharingExtension(sessionId, state);  
    }  
}
