/*
 * Holds a system message saying that a group was renamed, built either from a serialized string or
 * from a jid and a title. The constructor that parses a string undoes what serialize() writes: a
 * type tag, then the jid and the title, split by literal delimiters.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import java.util.regex.Pattern;

public class GroupTitleMessage extends SystemMessage {

    private String jid;
    private String newTitle;

    public GroupTitleMessage(Context context, String content) {
        try {
            Log.v("TitleSystemMessage", "message is " + content);
            // Element 1 is the text after the type tag. A missing delimiter or a null content
            // throws, and the throw is caught below, so both fields stay null.
            String[] messageParts = Pattern.compile("*#*$*%*", Pattern.LITERAL).split(content);
            // Only the text before a second title delimiter is kept, so a title that contains the
            // delimiter is cut short.
            String[] jidAndTile = Pattern.compile(":*:&:", Pattern.LITERAL).split(messageParts[1]);
            this.jid = jidAndTile[0];
            this.newTitle = jidAndTile[1];
        } catch (Throwable e) {
            Log.e("TitleSystemMessage", "message is " + content, e);
        }
    }

    public GroupTitleMessage(String jid, String title) {
        this.jid = jid;
        this.newTitle = title;
    }

    @Override
    public String getDisplayText() {
        return TextFormatter.getContactName(jid) + " has changed group name to \"" + newTitle + "\"";
    }

    @Override
    public String serialize() {
        return "TitleSystemMessage*#*$*%*" + jid + ":*:&:" + newTitle;
    }
}
