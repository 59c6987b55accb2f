// Stand-in for LibVLC's Media (org.videolan.libvlc, not served by Maven Central).
package org.videolan.libvlc;

/** One playable item: its location (an MRL/URI). */
public class Media {
    private final String location;

    public Media(LibVLC libVLC, String location) {
        // libVLC is ignored and no metadata is read, unlike the real Media.
        this.location = location;
    }

    public String getLocation() {
        return location;
    }
}
