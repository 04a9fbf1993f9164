// Stand-in for the WebRTC engine (stubs/webrtc): anything that takes video frames.
package livekit.org.webrtc;

public interface VideoSink {
    void onFrame(VideoFrame frame);
}
