// Stand-in for the WebRTC engine (stubs/webrtc): named by PeerConnection.Observer; the stand-in gathers no servers, so never sends one.
package livekit.org.webrtc;

public final class IceCandidateErrorEvent {
    public final int errorCode;

    IceCandidateErrorEvent(int errorCode) {
        this.errorCode = errorCode;
    }
}
