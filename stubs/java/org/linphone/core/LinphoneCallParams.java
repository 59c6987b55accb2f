// Stand-in for the SIP engine's (liblinphone) org.linphone.core.LinphoneCallParams.
package org.linphone.core;

import java.util.HashMap;
import java.util.Map;

/** The parameters a call is offered or accepted with: video, bandwidth, custom SIP headers. */
public class LinphoneCallParams {

    private boolean videoEnabled;
    private boolean lowBandwidth;
    private int audioBandwidth;
    private final Map<String, String> customHeaders = new HashMap<>();

    /**
     * A public constructor here, where liblinphone hands out params only from the core, as
     * createDefaultCallParameters or createCallParams.
     */
    public LinphoneCallParams(boolean videoEnabled) {
        this.videoEnabled = videoEnabled;
    }

    public LinphoneCallParams copy() {
        LinphoneCallParams copy = new LinphoneCallParams(videoEnabled);
        copy.lowBandwidth = lowBandwidth;
        copy.audioBandwidth = audioBandwidth;
        copy.customHeaders.putAll(customHeaders);
        return copy;
    }

    public boolean getVideoEnabled() {
        return videoEnabled;
    }

    public void setVideoEnabled(boolean enabled) {
        videoEnabled = enabled;
    }

    public boolean isLowBandwidthEnabled() {
        return lowBandwidth;
    }

    public void enableLowBandwidth(boolean enabled) {
        lowBandwidth = enabled;
    }

    /** The audio bandwidth limit in kbit/s; 0 means no limit. */
    public int getAudioBandwidth() {
        return audioBandwidth;
    }

    public void setAudioBandwidth(int kbps) {
        audioBandwidth = kbps;
    }

    public void addCustomHeader(String name, String value) {
        customHeaders.put(name, value);
    }

    /** The header's value, or null when the call carries no such header. */
    public String getCustomHeader(String name) {
        return customHeaders.get(name);
    }
}
