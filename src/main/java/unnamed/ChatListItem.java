package unnamed;

/**
 * A row of the chat lists.
 */
public interface ChatListItem {
}
