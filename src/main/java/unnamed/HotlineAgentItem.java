package unnamed;

/**
 * The chat list's "hotline cases" row for an agent, the counterpart of the student's HotlineBase;
 * all state comes from IntValueHolder.
 */
public class HotlineAgentItem extends IntValueHolder {
}
