// Stand-in for the SIP engine's (liblinphone) org.linphone.core.LinphoneCallStats.
package org.linphone.core;

/**
 * A snapshot of a call's audio stream statistics. The stand-in carries no media, so a running
 * stream reports no traffic, no jitter and no loss.
 */
public class LinphoneCallStats {

    private final float uploadBandwidth;
    private final float downloadBandwidth;
    private final float receiverInterarrivalJitter;
    private final float receiverLossRate;
    private final float senderInterarrivalJitter;
    private final float senderLossRate;

    /**
     * A public constructor and only six figures, where liblinphone fills these stats itself and
     * also reports round-trip delay, jitter buffer size and ICE state.
     */
    public LinphoneCallStats(float uploadBandwidth, float downloadBandwidth, float receiverInterarrivalJitter,
                             float receiverLossRate, float senderInterarrivalJitter, float senderLossRate) {
        this.uploadBandwidth = uploadBandwidth;
        this.downloadBandwidth = downloadBandwidth;
        this.receiverInterarrivalJitter = receiverInterarrivalJitter;
        this.receiverLossRate = receiverLossRate;
        this.senderInterarrivalJitter = senderInterarrivalJitter;
        this.senderLossRate = senderLossRate;
    }

    /** kbit/s sent. */
    public float getUploadBandwidth() {
        return uploadBandwidth;
    }

    /** kbit/s received. */
    public float getDownloadBandwidth() {
        return downloadBandwidth;
    }

    public float getReceiverInterarrivalJitter() {
        return receiverInterarrivalJitter;
    }

    public float getReceiverLossRate() {
        return receiverLossRate;
    }

    public float getSenderInterarrivalJitter() {
        return senderInterarrivalJitter;
    }

    public float getSenderLossRate() {
        return senderLossRate;
    }
}
