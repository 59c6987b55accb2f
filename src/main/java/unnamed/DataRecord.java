package unnamed;

/**
 * Package-private fields without accessors, starting as null or 0.
 */
public class DataRecord implements Conversation {


	VCardContact settings;
	int count;
	String name;
	
	MessageItem session;
	
}
