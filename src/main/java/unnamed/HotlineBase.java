package unnamed;

/**
 * Declares no members of its own; all state comes from IntValueHolder.
 */
public class HotlineBase extends IntValueHolder {
}
