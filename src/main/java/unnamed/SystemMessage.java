/*
 * Defines the two operations each system message offers, and picks the subclass for a stored
 * string by its prefix. parse checks the prefixes in a fixed order, so
 * "ScreenSharingSystemMessage@..." becomes a ScreenSharingMessage, while null or an unknown prefix
 * returns null. The context is passed only to the avatar, MUC, title and group messages.
 */
package unnamed;

import android.content.Context;

public abstract class SystemMessage {
    public abstract String getDisplayText();
    /**
     * For ScreenSharingMessage, serialize writes the "ScreenSharingSystemMessage@" prefix that
     * parse matches, so its output is read back as the same class.
     */
    public abstract String serialize();

    public static SystemMessage parse(Context context, String message) {
        SystemMessage result = null;

        if (message != null){

            if (message.startsWith("CallExtension")){
                result = new CallActionExtension(message);
            }else if(message.startsWith("HotlineStatus")) {
                result = new HotlineStatusMessage(message);
            }else if(message.startsWith("BlockSystemMessage")) {
                result = new BlockSystemMessage(message);
            }else if(message.startsWith("ScreenSharingSystemMessage")) {
                result = new ScreenSharingMessage(message);
            }else if (message.startsWith("AvatarSystemMessage")){
                result = new AvatarSystemMessage(context, message, false);
            }else if (message.startsWith("MucSystemMessage")){
                result = new MucSystemMessage(context, message);
            }else if (message.startsWith("TitleSystemMessage")){
                result = new GroupTitleMessage(context, message);
            }else if (message.startsWith("GroupSystemMessage")){
                result = new GroupSystemMessage(context, message);
            }
        }
        return result;
    }

}
