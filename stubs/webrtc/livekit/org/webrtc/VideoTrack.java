// Stand-in for the WebRTC engine (stubs/webrtc): a video track; frames reach its sinks and, when local, its senders.
package livekit.org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoTrack extends MediaStreamTrack {
    final VideoSource source;   // null for a remote track
    private final List<VideoSink> sinks = new CopyOnWriteArrayList<>();
    final List<RtpSender> senders = new CopyOnWriteArrayList<>();

    VideoTrack(String id, VideoSource source) {
        super(id);
        this.source = source;
        if (source != null) source.tracks.add(this);
    }

    @Override
    public String kind() {
        return "video";
    }

    public void addSink(VideoSink sink) {
        if (!sinks.contains(sink)) sinks.add(sink);
    }

    public void removeSink(VideoSink sink) {
        sinks.remove(sink);
    }

    @Override
    public void dispose() {
        super.dispose();
        sinks.clear();
        if (source != null) source.tracks.remove(this);
    }

    void deliver(VideoFrame frame) {
        if (!live()) return;
        for (VideoSink s : sinks) s.onFrame(frame);
        for (RtpSender s : senders) s.sendFrame(frame);
    }
}
