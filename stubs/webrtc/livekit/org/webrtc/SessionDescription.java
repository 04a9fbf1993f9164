// Stand-in for the WebRTC engine (stubs/webrtc): an offer or answer as the stand-in's PeerConnection writes it.
package livekit.org.webrtc;

public class SessionDescription {
    public enum Type { OFFER, ANSWER }

    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }
}
