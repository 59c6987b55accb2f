package unnamed;

/**
 * Subtype of UnreadCountItem that adds no members.
 */
public class PublicChatItem extends UnreadCountItem {

}
