// Stand-in for the WebRTC engine (stubs/webrtc): named by PeerConnection.Observer's Plan-B callback, which the stand-in never makes.
package livekit.org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaStream {
    public final List<VideoTrack> videoTracks = new ArrayList<>();
}
