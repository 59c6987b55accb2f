package unnamed;

/**
 * Subtype of UnreadCountItem that adds no members.
 */
public class ChatContactItem extends UnreadCountItem {

}
