// Stand-in for the WebRTC engine (stubs/webrtc): named by PeerConnection.Observer; the stand-in reports its pair in getStats.
package livekit.org.webrtc;

public final class CandidatePairChangeEvent {
    public final IceCandidate local;
    public final IceCandidate remote;

    CandidatePairChangeEvent(IceCandidate local, IceCandidate remote) {
        this.local = local;
        this.remote = remote;
    }
}
