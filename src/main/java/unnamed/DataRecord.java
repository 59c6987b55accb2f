/*
 * Holds a contact card, a count, a name and a last message as a conversation.
 */
package unnamed;

public class DataRecord implements Conversation {


	VCardContact vcard;
	int count;
	String name;
	
	MessageItem lastMessage;
	
}
