package unnamed;

/**
 * Marker type that adds no members to ChatListItem.
 */
public interface SettableValue extends ChatListItem {

}
