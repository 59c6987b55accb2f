/*
 * Checks that each custom message extension survives Smack's trip to XML and back, returning as
 * its own class with every field intact. roundTrip puts one extension on a chat message with a
 * fixed body, renders the whole stanza with toXML, parses that text with PacketParserUtils, and
 * looks the extension up by element name in ImExtensionProviders.NAMESPACE. The test methods then
 * compare fields, including values with XML-special characters that must be escaped on output and
 * unescaped on input. The last test parses several extensions from one stanza after whitespace has
 * been put between all their tags.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J7: with the providers registered at the application's start (BuApplication), each custom
 * element goes through Smack's serialise-then-parse and comes back as its own class.
 */
@RunWith(RobolectricTestRunner.class)
public class ImExtensionProvidersTest {

    /**
     * The unchecked cast at the end is covered by the isInstance assertion before it, so a wrong
     * class fails with a message naming the element and what came back, not with a
     * ClassCastException in the caller.
     */
    @SuppressWarnings("unchecked")
    private static <T> T roundTrip(PacketExtension ext, Class<T> type) throws Exception {
        Message message = new Message("bob@localhost", Message.Type.chat);
        message.setBody("hi");
        message.addExtension(ext);
        // parseStanza builds a new Message from the text alone, so a field comes back only if the
        // provider writes it out and reads it in again.
        Message parsed = (Message) PacketParserUtils.parseStanza(message.toXML().toString());
        // The lookup is by element name plus the shared namespace; a missing extension gives null,
        // which fails the isInstance check below.
        ExtensionElement back = parsed.getExtension(ext.getElementName(), ImExtensionProviders.NAMESPACE);
        assertTrue(ext.getElementName() + " came back as " + back, type.isInstance(back));
        // Confirms the surrounding stanza still parses as a chat message with its body after the
        // extension.
        assertEquals("hi", parsed.getBody());
        return (T) back;
    }

    @Test
    public void plainTextElements() throws Exception {
        assertEquals("alice@localhost", roundTrip(new KickPacketExtension("alice@localhost"), KickPacketExtension.class).jid);
        assertEquals("room@conference.localhost",
                roundTrip(new KickedPacketExtension("room@conference.localhost"), KickedPacketExtension.class).getRoomJid());
        // The value holds <, > and &, so equality shows the escaping is undone exactly once.
        assertEquals("a <b> & c", roundTrip(new OutgoingExtension("a <b> & c"), OutgoingExtension.class).body);
        TitleExtension title = roundTrip(new TitleExtension("New & title", "1234"), TitleExtension.class);
        assertEquals("New & title", title.getText());
        assertEquals("1234", title.time);
        BlockPacketExtension block = roundTrip(new BlockPacketExtension("42", "blocked"), BlockPacketExtension.class);
        assertEquals("42", block.blockedMid);
        assertEquals("blocked", block.body);
        // A long written as element text must parse back to the number 99, not to a string.
        assertEquals(99L, roundTrip(new AvatarPacketExtension(99L), AvatarPacketExtension.class).time);
    }

    @Test
    public void typedElements() throws Exception {
        // State and type must come back as the same enum constants, not only as equal text.
        CallPacketExtension call = roundTrip(new CallPacketExtension(CallPacketExtension.CallState.DIALING,
                CallPacketExtension.CallType.VIDEO, "IMCallTarget-1"), CallPacketExtension.class);
        assertEquals(CallPacketExtension.CallState.DIALING, call.state);
        assertEquals(CallPacketExtension.CallType.VIDEO, call.type);
        assertEquals("IMCallTarget-1", call.content);
        CommandExtension command = roundTrip(new CommandExtension(CommandExtension.CommandType.UPDATE_BLOCKLIST, "x"),
                CommandExtension.class);
        assertEquals(CommandExtension.CommandType.UPDATE_BLOCKLIST, command.getCommandType());
        assertEquals("x", command.getContent());
        ScreenSharingExtension share = roundTrip(new ScreenSharingExtension("sess1", ScreenSharingStates.SharingState.Accepted),
                ScreenSharingExtension.class);
        assertEquals("sess1", share.sessionId);
        assertEquals(ScreenSharingStates.SharingState.Accepted, share.state);
    }

    @Test
    public void roomElements() throws Exception {
        MucPacketExtension muc = roundTrip(new MucPacketExtension(MucPacketExtension.Action.LEAVE, "r@conference.localhost", "m1"),
                MucPacketExtension.class);
        assertEquals(MucPacketExtension.Action.LEAVE, muc.action);
        assertEquals("r@conference.localhost", muc.jid);
        assertEquals("m1", muc.msgId);
        // GroupExtension has a member-list form and a room-plus-message-id form; both are
        // exercised.
        GroupExtension group = roundTrip(new GroupExtension(GroupExtension.GroupAction.INVITE,
                new ArrayList<>(Arrays.asList("a@localhost", "b@localhost"))), GroupExtension.class);
        assertEquals(GroupExtension.GroupAction.INVITE, group.getAction());
        // The member list must keep its order, a@ before b@.
        assertEquals(Arrays.asList("a@localhost", "b@localhost"), group.getMembers());
        GroupExtension leave = roundTrip(new GroupExtension(GroupExtension.GroupAction.LEAVE, "r@conference.localhost", "m2"),
                GroupExtension.class);
        assertEquals(GroupExtension.GroupAction.LEAVE, leave.getAction());
        assertEquals("m2", leave.getMessageId());
    }

    @Test
    public void attachmentAndHotline() throws Exception {
        // The null first argument stays unset; size 2048, the thumbnail flag and type 1 must all
        // survive.
        AttachmentExtension file = roundTrip(new AttachmentExtension(null, "f9", "a&b.png", "image/png", 2048, true, 1),
                AttachmentExtension.class);
        assertEquals("f9", file.fileId);
        assertEquals("a&b.png", file.fileName);
        assertEquals(2048, file.fileSize);
        assertEquals("image/png", file.fileType);
        assertTrue(file.thumbnail);
        assertEquals(1, file.attachmentType);

        HotlineExtension text = roundTrip(new HotlineExtension("hot@localhost", 2, "help"), HotlineExtension.class);
        assertEquals("hot@localhost", text.agentId);
        assertEquals(2, text.flag);
        assertEquals("help", text.body);
        // This constructor carries a student id in place of a body.
        HotlineExtension close = roundTrip(new HotlineExtension("hot@localhost", "stu@localhost", 3), HotlineExtension.class);
        assertEquals("stu@localhost", close.student);
        // An attachment nested inside the hotline element must parse as a full
        // AttachmentExtension.
        HotlineExtension withFile = roundTrip(new HotlineExtension("hot@localhost", 2,
                new AttachmentExtension(null, "f1", "doc.pdf", "application/pdf", 10, false, 0)), HotlineExtension.class);
        assertEquals("f1", withFile.attachment.fileId);
        // Fields the sender never set must stay null, not pick up text from the nested attachment.
        assertNull(withFile.student);
    }

    /** The same elements written with whitespace between their children, as an indenting sender writes them. */
    @Test
    public void whitespaceBetweenChildElements() throws Exception {
        Message message = new Message("bob@localhost", Message.Type.chat);
        message.setBody("hi");
        message.addExtension(new AttachmentExtension(null, "f9", "a.png", "image/png", 2048, true, 1));
        message.addExtension(new HotlineExtension("hot@localhost", 2, "help"));
        message.addExtension(new MucPacketExtension(MucPacketExtension.Action.JOIN, "r@conference.localhost", "m1"));
        // The four-argument form adds a message id and a number, so all of a group element's
        // children appear together.
        message.addExtension(new GroupExtension(GroupExtension.GroupAction.INVITE,
                new ArrayList<>(Arrays.asList("a@localhost", "b@localhost")), "m2", 7L));
        // Every "><" becomes ">\n  <", so "</a><b>" turns into "</a>\n  <b>" and whitespace text
        // sits between all sibling tags; the body "hi" holds no "><" and is unchanged. With four
        // extensions in one stanza, each provider must also stop at its own end tag so the next
        // one is still found.
        Message parsed = (Message) PacketParserUtils.parseStanza(message.toXML().toString().replace("><", ">\n  <"));

        // The generic getExtension lets the result be assigned without a cast.
        AttachmentExtension file = parsed.getExtension("attachment", ImExtensionProviders.NAMESPACE);
        // The fields are joined into one string, so a failure shows all five values at once.
        assertEquals("f9 a.png image/png true 1", file.fileId + " " + file.fileName + " " + file.fileType + " "
                + file.thumbnail + " " + file.attachmentType);
        HotlineExtension hotline = parsed.getExtension("hotline", ImExtensionProviders.NAMESPACE);
        assertEquals(2, hotline.flag);
        assertEquals("help", hotline.body);
        MucPacketExtension muc = parsed.getExtension("muc", ImExtensionProviders.NAMESPACE);
        assertEquals("r@conference.localhost", muc.jid);
        assertEquals("m1", muc.msgId);
        GroupExtension group = parsed.getExtension("group", ImExtensionProviders.NAMESPACE);
        assertEquals(Arrays.asList("a@localhost", "b@localhost"), group.getMembers());
        assertEquals("m2", group.getMessageId());
    }
}
