// Stand-in for the WebRTC engine (stubs/webrtc): where a capturer hands its frames (a VideoSource's input).
package livekit.org.webrtc;

public interface CapturerObserver {
    void onFrameCaptured(VideoFrame frame);
}
