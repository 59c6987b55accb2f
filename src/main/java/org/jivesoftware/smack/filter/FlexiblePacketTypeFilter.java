package org.jivesoftware.smack.filter;

import java.lang.reflect.ParameterizedType;

import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.util.Objects;

/**
 * A packet filter implementation which only accepts stanza of one class. It can be subclassed to
 * get custom filter behavior.
 *
 * @param <P> the class of the packet type accepted by this filter.
 */
public abstract class FlexiblePacketTypeFilter<P extends Stanza> implements PacketFilter {

    protected final Class<P> packetType;

    public FlexiblePacketTypeFilter(Class<P> type) {
        packetType = Objects.requireNonNull(type,
                        "Type must not be null");
    }

    @SuppressWarnings("unchecked")
    public FlexiblePacketTypeFilter() {
        // The no-argument constructor reads P from the direct superclass, so it only works in a
        // subclass that binds P to a concrete class, e.g. new FlexiblePacketTypeFilter<Message>()
        // {}. Otherwise one of the casts throws ClassCastException.
        packetType = (Class<P>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    }

    @Override
    public boolean accept(Stanza stanza) {
        // isInstance is false for null, so acceptSpecific never receives a null stanza.
        if (packetType.isInstance(stanza)) {
            return acceptSpecific((P) stanza);
        }
        return false;
    }

    /**
     * Called from {@link #accept(Stanza)} with a stanza which already passed the type check.
     *
     * @param stanza The stanza to accept.
     * @return true if the stanza passed the filter.
     */
    public abstract boolean acceptSpecific(P stanza);

    @Override
    public String toString() {
        return getClass().getSimpleName() + " (" + packetType.toString() + ")";
    }

}
