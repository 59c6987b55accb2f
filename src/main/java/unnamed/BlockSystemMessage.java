/*
 * A system message that holds only its text. serialize adds the prefix and the constructor strips
 * it, so stored text and fresh text both end up bare.
 */
package unnamed;

/**
 * The notice shown where a message was blocked; stored as "BlockSystemMessage." and its text.
 */
public class BlockSystemMessage extends SystemMessage {

    private static final String PREFIX = "BlockSystemMessage.";

    private String text;

    public BlockSystemMessage(String text) {
        // Only a leading prefix is removed: "BlockSystemMessage.Hi" gives Hi, and "Hi" stays Hi.
        this.text = text != null && text.startsWith(PREFIX) ? text.substring(PREFIX.length()) : text;
    }

    @Override
    public String getDisplayText() {
        return text;
    }

    @Override
    public String serialize() {
        return PREFIX + text;
    }
}
