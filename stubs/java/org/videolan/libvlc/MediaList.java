// Stand-in for LibVLC's MediaList (org.videolan.libvlc, not served by Maven Central).
package org.videolan.libvlc;

import java.util.ArrayList;

/** The player's play list. */
public class MediaList {
    private final ArrayList<Media> items = new ArrayList<Media>();

    public synchronized void clear() {
        items.clear();
    }

    public synchronized void add(Media media, boolean noVideo) {
        // noVideo is ignored here; real LibVLC uses it to play the item without video.
        items.add(media);
    }

    public synchronized int size() {
        return items.size();
    }

    public synchronized Media getMedia(int position) {
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    public synchronized String getMRL(int position) {
        Media media = getMedia(position);
        return media == null ? null : media.getLocation();
    }
}
