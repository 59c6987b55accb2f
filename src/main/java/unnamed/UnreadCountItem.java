/*
 * Holds one mutable int with no bounds check, so setUnreadCount stores negative values as given.
 */
package unnamed;

/**
 * A chat list row that shows an unread count; it starts at 0.
 */
public class UnreadCountItem implements ChatListItem{
    private int value;

    public int getUnreadCount() {
        return value;
    }

    public void setUnreadCount(int value) {
        this.value = value;
    }
}
