/*
 * Keeps XMPP messages awaiting delivery in two lists, split by whether a message carries the
 * outgoing extension. Each message gets a repeating ResendTask on a single-threaded scheduler,
 * first 10 seconds after it is added and every 10 seconds after that. Each list has a map from
 * packet ID to its ScheduledFuture. Removing a message cancels and drops its future, and resendAll
 * cancels every future, sends each message at once and schedules it again. All public methods are
 * synchronized on the manager, while the tasks run on the scheduler thread and reach the
 * connection through PresenceManager.
 */
package unnamed;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Message;

/**
 * <p>
 *     Resends XMPP messages periodically until they are removed
 * </p>
 */
public class ResendManager {
    /**
     * Holds messages without the outgoing extension; outgoingMessages holds those with it, and
     * each list's packet IDs key the matching futures map.
     */
    private ArrayList<Message> pendingMessages;
    private ArrayList<Message> outgoingMessages;

    private Map<String, ScheduledFuture> pendingFutures;
    private Map<String, ScheduledFuture> outgoingFutures;
    private Context context;
    private ScheduledExecutorService executor;

    public ResendManager(Context context) {
        pendingMessages = new ArrayList<Message>();
        outgoingMessages = new ArrayList<Message>();

        pendingFutures = new HashMap<String, ScheduledFuture>();
        outgoingFutures = new HashMap<String, ScheduledFuture>();

        this.context = context;
        // A single thread runs all resends one after another, so one slow send delays the others.
        executor = Executors.newSingleThreadScheduledExecutor();
    }

    public synchronized void addMessage(Message message) {

        FileLog.debug("ResendManager", "add message " + message.getPacketID());
        OutgoingExtension outgoingStamp = (OutgoingExtension) message.getExtension("outgoing", "http://www.welsanor.com/im");
        ArrayList<Message> messages = outgoingStamp == null ? pendingMessages : outgoingMessages;
        // The duplicate check uses the list's contains, which relies on Message.equals rather than
        // on the packet ID; a message already in the list gets no second schedule.
        if (messages.contains(message)) {
            FileLog.debug("ResendManager", "duplicate message found, don't add again.");
            return;
        } else {
            messages.add(message);
        }
        Map<String, ScheduledFuture> futures = outgoingStamp == null ? pendingFutures : outgoingFutures;

        ScheduledFuture future = executor.scheduleAtFixedRate(new ResendTask(context, message), 10, 10,
                TimeUnit.SECONDS);
        // removeMessage, clearAll and resendAll later find this future by the message's packet ID
        // to cancel it.
        futures.put(message.getPacketID(), future);

    }

    public synchronized void removeMessage(Message message) {
        String packetId = message.getPacketID();
        FileLog.debug("ResendManager", "remove message " + packetId);
        // The list is chosen from the message's own extension, so a message has to carry the same
        // outgoing stamp it was added with; cancel(true) may interrupt a send already in progress.
        OutgoingExtension outgoingStamp = (OutgoingExtension) message.getExtension("outgoing", "http://www.welsanor.com/im");
        ArrayList<Message> messages = outgoingStamp == null ? pendingMessages : outgoingMessages;
        messages.remove(message);

        Map<String, ScheduledFuture> futures = outgoingStamp == null ? pendingFutures : outgoingFutures;
        if (futures.containsKey(packetId)) {
            futures.get(packetId).cancel(true);
            futures.remove(packetId);
        }
    }

    //remove the first message with the given packet id, outgoing messages first
    public synchronized void removeMessageById (String id) {
        // An unknown ID removes nothing; returning right after removeMessage matters because that
        // call shrinks the list being iterated.
        for (int i = 0; i < outgoingMessages.size(); i ++) {
            Message m = outgoingMessages.get(i);
            if (m.getPacketID().equals(id)) {
                removeMessage(m);
                return;
            }
        }
        for (int i = 0; i < pendingMessages.size(); i ++) {
            Message m = pendingMessages.get(i);
            if (m.getPacketID().equals(id)) {
                removeMessage(m);
                return;
            }
        }
    }

    //cancel all scheduled resends
    public synchronized void clearAll() {
        FileLog.debug("ResendManager", "Clear all messages");
        // Only the futures are cancelled; the message lists are kept, so containsMessage still
        // finds these messages and a later resendAll schedules them again.
        for (int i = 0; i < pendingMessages.size(); i ++) {
            Message m = pendingMessages.get(i);
            String packetId = m.getPacketID();
            if (pendingFutures.containsKey(packetId)) {
                pendingFutures.get(packetId).cancel(true);
                pendingFutures.remove(packetId);
            }
        }

        for (int i = 0; i < outgoingMessages.size(); i ++) {
            Message m = outgoingMessages.get(i);
            String packetId = m.getPacketID();
            if (outgoingFutures.containsKey(packetId)) {
                outgoingFutures.get(packetId).cancel(true);
                outgoingFutures.remove(packetId);
            }
        }
    }

    //check if the packet id exists
    public synchronized boolean containsMessage(String id, boolean outgoing) {
        ArrayList<Message> messages = outgoing ? outgoingMessages : pendingMessages;

        for (Message message: messages) {
            if (message.getPacketID().equals(id))
            {
                return true;
            }
        }
        return false;
    }

    //resend all the messages now and reschedule them
    public synchronized void resendAll() {
        FileLog.debug("ResendManager", "Resending all messages");
        FileLog.debug("ResendManager", "Canceling old ScheduledFuture");
        // Pass 0 works on the pending list and map, pass 1 on the outgoing ones, with the same
        // steps for each.
        for (int i = 0; i < 2; i++) {
            ArrayList<Message> messages;
            Map<String, ScheduledFuture> futures;
            if (i == 0){
                messages = pendingMessages;
                futures = pendingFutures;
            }
            else {
                messages = outgoingMessages;
                futures = outgoingFutures;
            }
            for (int j = 0; j < messages.size(); j ++) {
                Message m = messages.get(j);
                ScheduledFuture future = futures.get(m.getPacketID());
                if (future != null) {
                    future.cancel(true);
                }
                // The map entry is dropped even when it held no future, so the next loop stores a
                // fresh future for every listed ID.
                futures.remove(m.getPacketID());
            }


            FileLog.debug("ResendManager", "Execute ResendTask now and schedule a new one in the future");
            for (int j = 0; j < messages.size(); j ++) {

                Message m = messages.get(j);

                //execute the task immediately
                executor.execute(new ResendTask(context, m));
                // Together with the immediate run above, each message is sent once as soon as the
                // scheduler is free, then every 10 seconds after a 10-second delay.
                ScheduledFuture future = executor.scheduleAtFixedRate(new ResendTask(context, m), 10, 10,
                        TimeUnit.SECONDS);


                futures.put(m.getPacketID(), future);
            }
        }
    }

    /**
     * Sends one message through PresenceManager's current connection, and skips the attempt while
     * the manager reports being disconnected or has no connection.
     */
    static class ResendTask implements Runnable {
        private Message message;
        private Context context;
        ResendTask(Context context, Message message) {
            this.message = message;
            this.context = context;

        }

        @Override
        public void run() {
            PresenceManager manager = PresenceManager.getInstance(context);
            if (manager.isConnected() && manager.getConnection() != null)
                try {
                    FileLog.debug("ResendManager", "Trying to resend message: \"" + message.toXML() + "\"");
                    // NotConnectedException is caught so the repeating schedule keeps running; an
                    // exception escaping run would stop scheduleAtFixedRate from running the task
                    // again.
                    manager.getConnection().sendPacket(message);

                } catch (SmackException.NotConnectedException e) {
                    FileLog.error("ResendManager", "Failed to resend message " + message.getPacketID());
                }
        }
    }
}
