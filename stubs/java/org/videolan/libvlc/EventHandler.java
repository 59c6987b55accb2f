// Stand-in for LibVLC's EventHandler (org.videolan.libvlc, not served by Maven Central).
package org.videolan.libvlc;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

/**
 * Passes the player's events to the registered handlers: a Message whose data holds the int
 * "event" (the LibVLC event codes below).
 */
public class EventHandler {

    public static final int MediaPlayerPlaying = 0x104;
    public static final int MediaPlayerPaused = 0x105;
    public static final int MediaPlayerStopped = 0x106;
    public static final int MediaPlayerEndReached = 0x109;

    private static final EventHandler instance = new EventHandler();

    private final ArrayList<Handler> handlers = new ArrayList<Handler>();

    public static EventHandler getInstance() {
        return instance;
    }

    public synchronized void addHandler(Handler handler) {
        if (!handlers.contains(handler)) {
            handlers.add(handler);
        }
    }

    public synchronized void removeHandler(Handler handler) {
        handlers.remove(handler);
    }

    /** Sends one event to every handler. */
    public synchronized void callback(int event, Bundle data) {
        for (Handler handler : handlers) {
            Bundle bundle = data == null ? new Bundle() : new Bundle(data);
            bundle.putInt("event", event);
            Message message = Message.obtain(handler);
            message.setData(bundle);
            handler.sendMessage(message);
        }
    }
}
