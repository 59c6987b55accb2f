/*
 * Registers with Smack's ProviderManager, once per process, the parser for each custom child
 * element of the IM namespace, keyed by element name. Calls after the first return at once.
 * Because register is synchronized, two threads cannot both run the registrations. Each element
 * name must match what the sending side writes; for example, "group" matches
 * GroupExtension.getElementName.
 */
package unnamed;

import org.jivesoftware.smack.provider.ProviderManager;

import com.welsanor.hkbu.chat.xmpp.AvatarExtensionProvider;
import com.welsanor.hkbu.chat.xmpp.BlockExtensionProvider;
import com.welsanor.hkbu.chat.xmpp.CallExtensionProvider;
import com.welsanor.hkbu.chat.xmpp.CommandExtensionProvider;
import com.welsanor.hkbu.chat.xmpp.FileAttachmentExtensionProvider;
import com.welsanor.hkbu.chat.xmpp.GroupPacketExtensionProvider;
import com.welsanor.hkbu.chat.xmpp.HotlineExtensionProvider;
import com.welsanor.hkbu.chat.xmpp.KickExtensionProvider;
import com.welsanor.hkbu.chat.xmpp.KickedExtensionProvider;
import com.welsanor.hkbu.chat.xmpp.MUCExtensionProvider;
import com.welsanor.hkbu.chat.xmpp.OutgoingExtensionProvider;
import com.welsanor.hkbu.chat.xmpp.ScreenSharingExtensionProvider;
import com.welsanor.hkbu.chat.xmpp.TitleExtensionProvider;

/**
 * Registers the providers of the custom elements of the IM namespace with Smack.
 */
public class ImExtensionProviders {

    /**
     * The same string that GroupExtension.getNamespace returns; the element name together with
     * this namespace selects the provider.
     */
    public static final String NAMESPACE = "http://www.welsanor.com/im";

    /**
     * Read and written only inside the synchronized register.
     */
    private static boolean registered = false;

    public static synchronized void register() {
        if (registered) {
            return;
        }
        ProviderManager.addExtensionProvider("attachment", NAMESPACE, new FileAttachmentExtensionProvider());
        ProviderManager.addExtensionProvider("hotline", NAMESPACE, new HotlineExtensionProvider());
        ProviderManager.addExtensionProvider("call", NAMESPACE, new CallExtensionProvider());
        ProviderManager.addExtensionProvider("command", NAMESPACE, new CommandExtensionProvider());
        ProviderManager.addExtensionProvider("outgoing", NAMESPACE, new OutgoingExtensionProvider());
        ProviderManager.addExtensionProvider("title", NAMESPACE, new TitleExtensionProvider());
        ProviderManager.addExtensionProvider("kick", NAMESPACE, new KickExtensionProvider());
        ProviderManager.addExtensionProvider("kicked", NAMESPACE, new KickedExtensionProvider());
        ProviderManager.addExtensionProvider("muc", NAMESPACE, new MUCExtensionProvider());
        ProviderManager.addExtensionProvider("group", NAMESPACE, new GroupPacketExtensionProvider());
        ProviderManager.addExtensionProvider("avatar", NAMESPACE, new AvatarExtensionProvider());
        ProviderManager.addExtensionProvider("block", NAMESPACE, new BlockExtensionProvider());
        ProviderManager.addExtensionProvider("screensharing", NAMESPACE, new ScreenSharingExtensionProvider());
        // Set last, so if any registration throws, the flag stays false and a later call runs them
        // all again.
        registered = true;
    }
}
