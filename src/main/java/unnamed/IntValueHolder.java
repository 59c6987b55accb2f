package unnamed;

/**
 * Wraps one mutable int as a chat list item; it starts at 0.
 */
public class IntValueHolder implements ChatListItem{
    private int value;

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public int getUnreadCount() {
        return getValue();
    }

    public void setUnreadCount(int value) {
        setValue(value);
    }
}
