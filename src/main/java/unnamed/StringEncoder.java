/*
 * Delegates to Smack's StringUtils.escapeForXML and returns its result as a String. A null input
 * stays null.
 */
package unnamed;

import org.jivesoftware.smack.util.StringUtils;

/**
 * Escapes text for element content and attribute values.
 */
public class StringEncoder {

    public static String escape(String text) {
        return text == null ? null : StringUtils.escapeForXML(text).toString();
    }
}
