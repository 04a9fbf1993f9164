// Stand-in for the WebRTC engine (stubs/webrtc): named by PeerConnection.Observer; media comes with calls.
package livekit.org.webrtc;

public class RtpReceiver {
}
