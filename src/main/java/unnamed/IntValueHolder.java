package unnamed;

/**
 * Wraps one mutable int as a chat list item; it starts at 0.
 */
public class IntValueHolder implements ChatListItem{
    private int value;

    public int getUnreadCount() {
        return value;
    }

    public void setUnreadCount(int value) {
        this.value = value;
    }
}
