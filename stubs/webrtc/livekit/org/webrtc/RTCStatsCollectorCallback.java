// Stand-in for the WebRTC engine (stubs/webrtc): receives getStats' report on the signaling thread.
package livekit.org.webrtc;

public interface RTCStatsCollectorCallback {
    void onStatsDelivered(RTCStatsReport report);
}
