// Stand-in for the WebRTC engine (stubs/webrtc): the microphone source; the stand-in's audio packets are generated, not recorded.
package livekit.org.webrtc;

public class AudioSource {
    AudioSource() {
    }

    public void dispose() {
    }
}
