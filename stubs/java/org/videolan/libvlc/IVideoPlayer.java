// Stand-in for LibVLC's IVideoPlayer (org.videolan.libvlc, not served by Maven Central).
package org.videolan.libvlc;

/** The view side of the player: told the size of the video frames. */
public interface IVideoPlayer {
    void setSurfaceSize(int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen);
}
