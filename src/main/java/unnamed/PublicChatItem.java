package unnamed;

/**
 * Subtype of IntValueHolder that adds no members.
 */
public class PublicChatItem extends IntValueHolder {

}
