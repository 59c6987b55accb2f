/*
 * Singleton that decides whether calls carry video and applies that choice to call parameters.
 * mode starts at VIDEO_FORMAT_BEST, so video is allowed unless mode equals
 * VIDEO_FORMAT_AUDIO_ONLY.
 */
package unnamed;

import org.linphone.core.LinphoneCallParams;
import org.linphone.core.LinphoneCore;

/**
 * A class that holds the policy for making audio/video calls and the utility
 * functions related to it
 *
 */
public class CallVideoPolicy {


    private static final int VIDEO_FORMAT_BEST = 0;
    private static final int VIDEO_FORMAT_AUDIO_ONLY = 2;

    private static final int[][] sizes = {{256, 256},  {128, 128}, {80, 80}};
    private static CallVideoPolicy instance = null;

    private int mode = VIDEO_FORMAT_BEST;

    private CallVideoPolicy() {
    }

    /**
     * Synchronized lazy creation, so concurrent first callers all receive the same instance.
     */
    public static final synchronized CallVideoPolicy getInstance() {
        if (instance == null) {
            instance = new CallVideoPolicy();
        }
        return instance;
    }

    /**
     * Null params are left alone. Audio-only disables video and sets audio bandwidth to 40;
     * otherwise video is enabled with audio bandwidth 0.
     */
    public void applyCallParams(LinphoneCore lc, LinphoneCallParams params) {
        if (params == null) {
            return;
        }

        if (!isVideoAllowed()) {
            params.setVideoEnabled(false);
            params.setAudioBandwidth(40);

        }else {

            params.setVideoEnabled(true);
            params.setAudioBandwidth(0);
        }
    }

    public boolean isVideoAllowed() {
        // True for every mode except VIDEO_FORMAT_AUDIO_ONLY; for example, the default 0 gives
        // true.
        return mode == VIDEO_FORMAT_AUDIO_ONLY ? false : true;
    }

}
