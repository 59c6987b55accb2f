// Stand-in for the SIP engine's (liblinphone) org.linphone.core.LinphoneCall.
package org.linphone.core;

/**
 * One call the core keeps: its direction, the remote address, the parameters of both sides and
 * its state. The peer is the other side's call when both sides are cores of this process.
 */
public class LinphoneCall {

    /** The call states, in the names the engine uses. */
    public enum State {
        /**
         * An enum here, where liblinphone's Java State is a class of static constants.
         */
        Idle, IncomingReceived, OutgoingInit, OutgoingProgress, OutgoingRinging, OutgoingEarlyMedia,
        Connected, StreamsRunning, Pausing, Paused, Resuming, Refered, Error, CallEnd, PausedByRemote,
        CallUpdatedByRemote, CallIncomingEarlyMedia, CallUpdating, CallReleased
    }

    final LinphoneCore core;
    final boolean incoming;
    private final LinphoneAddress remoteAddress;
    LinphoneCallParams params;
    LinphoneCallParams remoteParams;
    volatile State state;
    LinphoneCall peer;
    long connectedAt;

    LinphoneCall(LinphoneCore core, boolean incoming, LinphoneAddress remoteAddress, LinphoneCallParams params, State state) {
        this.core = core;
        this.incoming = incoming;
        this.remoteAddress = remoteAddress;
        this.params = params;
        this.state = state;
    }

    public State getState() {
        return state;
    }

    public boolean isIncoming() {
        return incoming;
    }

    public LinphoneAddress getRemoteAddress() {
        return remoteAddress;
    }

    /** The other side's parameters: the offer for an incoming call, the answer once connected. */
    public LinphoneCallParams getRemoteParams() {
        return remoteParams;
    }

    public LinphoneCallParams getCurrentParamsCopy() {
        return params.copy();
    }

    /** Seconds since the call connected; 0 before. */
    public int getDuration() {
        return connectedAt == 0 ? 0 : (int) ((System.currentTimeMillis() - connectedAt) / 1000);
    }

    /** The audio stream's statistics; no media flows through the stand-in, so all are zero. */
    public LinphoneCallStats getAudioStats() {
        return new LinphoneCallStats(0f, 0f, 0f, 0f, 0f, 0f);
    }

    @Override
    public String toString() {
        return "LinphoneCall[" + (incoming ? "from " : "to ") + remoteAddress + ", " + state + "]";
    }
}
