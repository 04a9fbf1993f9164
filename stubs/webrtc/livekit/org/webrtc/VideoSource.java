// Stand-in for the WebRTC engine (stubs/webrtc): takes captured frames and hands them to its tracks; counts the capture rate.
package livekit.org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoSource {
    final List<VideoTrack> tracks = new CopyOnWriteArrayList<>();
    final FrameRate captured = new FrameRate();
    private final CapturerObserver observer = frame -> {
        captured.tick();
        for (VideoTrack t : tracks) t.deliver(frame);
    };

    VideoSource() {
    }

    public CapturerObserver getCapturerObserver() {
        return observer;
    }

    public void dispose() {
        tracks.clear();
    }
}
