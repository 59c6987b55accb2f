package unnamed;

/**
 * The chat list's hotlines row for a student; all state comes from UnreadCountItem.
 */
public class HotlineStudentItem extends UnreadCountItem {
}
