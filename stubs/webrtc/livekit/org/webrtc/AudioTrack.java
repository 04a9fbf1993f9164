// Stand-in for the WebRTC engine (stubs/webrtc): an audio track; its sender sends a small packet every 20 ms while enabled.
package livekit.org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) {
        super(id);
    }

    @Override
    public String kind() {
        return "audio";
    }
}
