package unnamed;

/**
 * The chat list's "hotline cases" row for an agent, the counterpart of HotlineStudentItem;
 * all state comes from UnreadCountItem.
 */
public class HotlineAgentItem extends UnreadCountItem {
}
