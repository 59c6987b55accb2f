/*
 * Builds an XMPP packet extension named "command" under a fixed namespace. It carries a
 * CommandType and optional text content. CommandType.toString and fromName map each constant to
 * and from its camelCase wire name, so a parsed name and one that is sent match.
 */
package unnamed;

import org.jivesoftware.smack.packet.PacketExtension;

public class CommandExtension implements PacketExtension {
	public enum CommandType {
		UPDATE_GROUP, UPDATE_BLOCKLIST, UPDATE_BROADCAST_LIST, UPDATE_PERMISSION, JOIN_GROUP, LEAVE_GROUP, UPDATE_EXTRA, UPDATE_PHONEBOOK, UPDATE_AVATAR, LOGOUT;

		/**
		 * Gives the wire name used as the type attribute in buildXml; for example
		 * UPDATE_BROADCAST_LIST gives "updateBroadcastList".
		 */
		public String toString() {
			switch (this) {
			case UPDATE_GROUP:
				return "updateGroup";
			case UPDATE_BLOCKLIST:
				return "updateBlocklist";
			case UPDATE_BROADCAST_LIST:
				return "updateBroadcastList";
			case UPDATE_PERMISSION:
				return "updatePermission";
			case JOIN_GROUP:
				return "joinGroup";
			case LEAVE_GROUP:
				return "leaveGroup";
			case UPDATE_EXTRA:
				return "updateExtra";
			case UPDATE_PHONEBOOK:
				return "updatePhonebook";
			case UPDATE_AVATAR:
				return "updateAvatar";
			case LOGOUT:
				return "logout";
			default:
				return null;
			}

		}
	};

	private CommandType commandType;
	private String content;

	public static CommandType fromName(String s) {
		// Prefixing "" turns a null argument into the text "null", so equalsIgnoreCase is never
		// called on null. That text matches no name, so null input returns null. The match ignores
		// case, so "LOGOUT" also gives LOGOUT.
		if (("" + s).equalsIgnoreCase("updateGroup"))
			return CommandType.UPDATE_GROUP;
		else if (("" + s).equalsIgnoreCase("updateBroadcastList"))
			return CommandType.UPDATE_BROADCAST_LIST;
		else if (("" + s).equalsIgnoreCase("updateBlocklist"))
			return CommandType.UPDATE_BLOCKLIST;
		else if (("" + s).equalsIgnoreCase("updatePermission"))
			return CommandType.UPDATE_PERMISSION;
		else if (("" + s).equalsIgnoreCase("joinGroup"))
			return CommandType.JOIN_GROUP;
		else if (("" + s).equalsIgnoreCase("leaveGroup"))
			return CommandType.LEAVE_GROUP;
		else if (("" + s).equalsIgnoreCase("updateExtra"))
			return CommandType.UPDATE_EXTRA;
		else if (("" + s).equalsIgnoreCase("updatePhonebook"))
			return CommandType.UPDATE_PHONEBOOK;
		else if (("" + s).equalsIgnoreCase("updateAvatar"))
			return CommandType.UPDATE_AVATAR;
		else if (("" + s).equalsIgnoreCase("logout"))
			return CommandType.LOGOUT;
		else
			return null;
	}

	public CommandExtension(CommandType commandType, String content) {
		this.commandType = commandType;
		if (content != null)
			this.content = content;
	}

	public String getElementName() {
		return "command";
	}

	public String getNamespace() {
		return "http://www.welsanor.com/im";
	}

	public CommandType getCommandType() {
		return commandType;
	}

	public String getContent() {
		return content;
	}

	public CharSequence toXML() {
		return buildXml();
	}

	/**
	 * For UPDATE_GROUP with content "x" this yields <command xmlns = '…'
	 * type='updateGroup'>x</command>. Content that ValueChecks.isEmpty treats as empty gives a
	 * self-closing element ending in type='updateGroup'/>.
	 */
	public String buildXml() {
		return "<" + getElementName() + " xmlns = '" + getNamespace()
				+ "'" + " type='" + (commandType == null ? null : commandType.toString()) + (ValueChecks.isEmpty(content) ? "'/>"
				: "'>" + content + "</" + getElementName() + ">");
	}
}
