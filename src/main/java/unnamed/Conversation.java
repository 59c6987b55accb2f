package unnamed;

/**
 * A chat list row that opens a conversation: a one-to-one chat (DataRecord) or a room (ChatRoom).
 */
public interface Conversation extends ChatListItem {

}
