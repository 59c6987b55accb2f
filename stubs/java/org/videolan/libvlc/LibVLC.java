// Stand-in for LibVLC (org.videolan.libvlc.LibVLC, old single-instance API; not served by Maven Central): keeps the player state and reports it, decodes nothing.
package org.videolan.libvlc;

import android.content.Context;
import android.net.Uri;
import android.view.Surface;

import java.io.File;

/**
 * The single player: options, a media list, the surface it draws on. playIndex takes the media
 * at that index and reports MediaPlayerPlaying to the EventHandler's handlers; stop reports
 * MediaPlayerStopped. Playing needs init (or restart) first, as with the real library.
 */
public class LibVLC {

    private static LibVLC instance;

    private boolean initialized;
    private boolean playing;
    private final MediaList mediaList = new MediaList();
    private Media currentMedia;
    private Surface surface;
    private IVideoPlayer videoPlayer;
    private int hardwareAcceleration;
    private String subtitlesEncoding = "";
    private int aout;
    private boolean timeStretching;
    private String chroma = "";
    private boolean verbose;

    public static synchronized LibVLC getInstance() throws LibVlcException {
        if (instance == null) {
            instance = new LibVLC();
        }
        return instance;
    }

    public static synchronized LibVLC getExistingInstance() {
        return instance;
    }

    /** Destroys and initialises the instance again, so new options take effect. */
    public static synchronized void restart(Context context) {
        if (instance != null) {
            instance.destroy();
            try {
                instance.init(context);
            } catch (LibVlcException e) {
                // init of the stand-in does not fail
            }
        }
    }

    public static String PathToURI(String path) {
        if (path == null) {
            return null;
        }
        if (path.contains("://")) {
            return path;
        }
        return Uri.fromFile(new File(path)).toString();
    }

    public synchronized void init(Context context) throws LibVlcException {
        // Only sets a flag; the real init loads the native library and can throw LibVlcException.
        initialized = true;
    }

    public synchronized void destroy() {
        stop();
        initialized = false;
    }

    public void setHardwareAcceleration(int mode) {
        // Options are only stored; none of them changes playback here.
        hardwareAcceleration = mode;
    }

    public int getHardwareAcceleration() {
        return hardwareAcceleration;
    }

    public void setSubtitlesEncoding(String encoding) {
        subtitlesEncoding = encoding;
    }

    public void setAout(int aout) {
        this.aout = aout;
    }

    public void setTimeStretching(boolean timeStretching) {
        this.timeStretching = timeStretching;
    }

    public void setChroma(String chroma) {
        this.chroma = chroma;
    }

    public void setVerboseMode(boolean verbose) {
        this.verbose = verbose;
    }

    public MediaList getMediaList() {
        return mediaList;
    }

    /** Plays the media at this index of the media list. */
    public void playIndex(int position) {
        // Nothing is decoded or drawn, and MediaPlayerEndReached is never sent; only playing is
        // set and MediaPlayerPlaying reported.
        Media media = mediaList.getMedia(position);
        synchronized (this) {
            if (!initialized || media == null) {
                return;
            }
            currentMedia = media;
            playing = true;
        }
        EventHandler.getInstance().callback(EventHandler.MediaPlayerPlaying, null);
    }

    public void stop() {
        boolean wasPlaying;
        synchronized (this) {
            wasPlaying = playing;
            playing = false;
        }
        if (wasPlaying) {
            EventHandler.getInstance().callback(EventHandler.MediaPlayerStopped, null);
        }
    }

    public synchronized boolean isPlaying() {
        return playing;
    }

    /** The location of the media being played (or last played). */
    public synchronized String getPlayingMRL() {
        return currentMedia == null ? null : currentMedia.getLocation();
    }

    public synchronized void attachSurface(Surface surface, IVideoPlayer player) {
        this.surface = surface;
        this.videoPlayer = player;
    }

    public synchronized void detachSurface() {
        surface = null;
        videoPlayer = null;
    }

    public synchronized Surface getAttachedSurface() {
        return surface;
    }

    /**
     * Empty here; the real call closes the audio output.
     */
    public void closeAout() {
    }
}
