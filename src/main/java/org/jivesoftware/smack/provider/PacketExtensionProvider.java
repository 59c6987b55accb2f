package org.jivesoftware.smack.provider;

import org.jivesoftware.smack.packet.ExtensionElement;

/**
 * The provider base of the Smack 4.0 era, which Smack 4.1 names ExtensionElementProvider.
 *
 * @param <E> the extension element the provider parses.
 */
public abstract class PacketExtensionProvider<E extends ExtensionElement> extends ExtensionElementProvider<E> {
}
