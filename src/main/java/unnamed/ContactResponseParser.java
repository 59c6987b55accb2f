/*
 * Turns an XML phonebook response into a list of UserProfile objects. parse sets up a
 * namespace-unaware pull parser, moves it to the root element and passes it to readFeed, closing
 * the reader whether parsing succeeds or throws. readFeed needs a root element named response. A
 * data element is read only after an action element has reported hkbu_getPhonebook with result ok.
 * Each contact element inside data becomes a UserProfile, and unknown elements at each level are
 * passed over with skip.
 */
package unnamed;

import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ContactResponseParser
{
    // We don't use namespaces
    private static final String    NAMESPACE = null;
    /**
     * Copied into the email field of every parsed profile.
     */
    private String domain = "";
    
    public ContactResponseParser(String domain) {
        this.domain = domain;
    }

    public List parse(StringReader reader) throws XmlPullParserException, IOException
    {
        Log.d("FrSIPContactParser", "parse");
       
    	try
        {
            XmlPullParser xmlParser = Xml.newPullParser();
            xmlParser.setFeature( XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            xmlParser.setInput( reader );
            // Skips whitespace and the prolog to land on the root start tag. It throws if other
            // text comes first.
            xmlParser.nextTag();
            return readFeed( xmlParser );
        }
        finally
        {
            reader.close();
        }
    }


    /**
     * Order matters here. A data element that comes before a successful action is skipped, and a
     * later failed action turns success off again. Returns null when no data element was read. If
     * several are read, the last list replaces the earlier ones.
     */
    private List readFeed(XmlPullParser parser) throws XmlPullParserException, IOException
    {
        Log.d("FrSIPContactParser", "readFeed");

        List entries = null;
        boolean successful = false;

        parser.require(XmlPullParser.START_TAG, NAMESPACE, "response");
        
        while (parser.next() != XmlPullParser.END_TAG)
        {
            if (parser.getEventType() != XmlPullParser.START_TAG)
                continue;
         
            String name = parser.getName();  
            if (name.equals("action"))
                successful = readAction(parser);
            else if (name.equals("data") && successful)
                entries = readData(parser);
            else
                skip(parser);
        }
        Log.d("FrSIPContactParser", "read feed done");
        return entries;
    }
 
    /**
     * Throws when name or result is missing. Returns true only for an exact match, so any other
     * action or result, such as "error", yields false.
     */
    private boolean readAction(XmlPullParser parser) throws XmlPullParserException, IOException
    {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "action");
        
        String actionName = null;
        String result = null;
        
        while (parser.next() != XmlPullParser.END_TAG)
        {
            if(parser.getEventType() != XmlPullParser.START_TAG)
                continue;
            
            String name = parser.getName();
            if(name.equals("name"))
                actionName = readText(parser);
            else if(name.equals("result"))
                result = readText(parser);
            else
                skip(parser);
        }
        
        if(actionName ==  null)
            throw new XmlPullParserException("null action name");
        if(result ==  null)
            throw new XmlPullParserException("null action result");
        
        boolean successful = false;
        
        if(actionName.equals("hkbu_getPhonebook") && result.equals("ok"))
            successful = true;
        
        return successful;
    }
 
    /**
     * Returns an empty list for a data element with no contact children.
     */
    private List readData(XmlPullParser parser) throws XmlPullParserException, IOException
    {
        Log.d("FrSIPContactParser", "readData");

        List entries = new ArrayList();
        
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "data");
        
        while (parser.next() != XmlPullParser.END_TAG) 
        {
            if (parser.getEventType() != XmlPullParser.START_TAG)
                continue;
            
            String name = parser.getName();
            
            if (name.equals("contact"))
                entries.add(readContact(parser));
            else
                skip(parser);
        }  
        
        return entries;
    }
  
    /**
     * Fields are matched by element name, not by setter name: for example, tel_no is stored with
     * setAvatarUrl and faculty_office_resrch_cntr with setMobile. Any element that is missing
     * leaves that field unset.
     */
    private UserProfile readContact(XmlPullParser parser) throws XmlPullParserException, IOException {
     
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "contact");
        
        UserProfile profile = new UserProfile();

        while (parser.next() != XmlPullParser.END_TAG)
        {
            if(parser.getEventType() != XmlPullParser.START_TAG)
                continue;
            
            String name = parser.getName();
            switch(name){
                case "ssoid": {
                    profile.setJid(readTextElement("ssoid", parser));
                    break;
                }
                case "full_name": {
                    profile.setFullName(readTextElement("full_name", parser));
                    break;
                }
                case "faculty_office_resrch_cntr": {
                    profile.setMobile(readTextElement("faculty_office_resrch_cntr", parser));
                    break;
                }
                case "dept_unit_code": {
                    profile.setOfficeNumber(readTextElement("dept_unit_code", parser));
                    break;
                }
                case "sty_pgm": {
                    profile.setDepartment(readTextElement("sty_pgm", parser));
                    break;
                }
                case "sty_year": {
                    profile.setTitle(readTextElement("sty_year", parser));
                    break;
                }
                case "sty_level": {
                    profile.setCompany(readTextElement("sty_level", parser));
                    break;
                }
                case "tel_no": {
                    profile.setAvatarUrl(readTextElement("tel_no", parser));
                    break;
                }
                case "employee_type": {
                    profile.setStatus(readTextElement("employee_type", parser));
                    break;
                }
                default :{
                    skip(parser);
                    break;
                }
            }

        }
        
        profile.setEmail(domain);
        
        return profile;
    }
    
    /**
     * An empty element such as <ssoid/> passes both checks and yields "". An element holding a
     * child instead of text leaves the parser on that child, so the END_TAG check throws
     * XmlPullParserException.
     */
    private String readTextElement(String tag, XmlPullParser parser) throws IOException, XmlPullParserException
    {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, tag);
        String data = readText(parser);
        parser.require(XmlPullParser.END_TAG, NAMESPACE, tag);
        return data;
    }
    
    /**
     * On text, the parser moves on to the closing tag. Otherwise it is already on that tag (for an
     * empty element) and "" is returned.
     */
    private String readText(XmlPullParser parser) throws IOException, XmlPullParserException
    {
        String result = "";
        if (parser.next() == XmlPullParser.TEXT)
        {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }    
    
    /**
     * Must be called on a start tag, or it throws IllegalStateException. It counts nesting until
     * the matching end tag. For <a><b/></a>: <b> raises the depth to 2, </b> lowers it to 1, and
     * </a> reaches 0 and stops. The caller's next() then moves past the element.
     */
    private void skip(XmlPullParser parser) throws XmlPullParserException, IOException
    {
        if(parser.getEventType() != XmlPullParser.START_TAG)
            throw new IllegalStateException();
        
        int depth = 1;
        while (depth != 0)
        {
            switch (parser.next())
            {
            case XmlPullParser.END_TAG:
                depth--;
                break;
                
            case XmlPullParser.START_TAG:
                depth++;
                break;
            }
        }
     }
}
