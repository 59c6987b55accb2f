package unnamed;

/**
 * Subtype of IntValueHolder that adds no members.
 */
public class ChatContactItem extends IntValueHolder {

}
