// Stand-in for the WebRTC engine (stubs/webrtc): counts what arrives for one transceiver; video frames go to its track's sinks.
package livekit.org.webrtc;

public class RtpReceiver {
    private final MediaStreamTrack track;
    long packets, bytes, frames;
    private long firstSeq = -1, maxSeq = -1;
    int width, height;
    double jitter;   // seconds, from the spacing of audio packets sent every 20 ms
    private long lastNs;
    final FrameRate received = new FrameRate();

    RtpReceiver(MediaStreamTrack track) {
        this.track = track;
    }

    public MediaStreamTrack track() {
        return track;
    }

    synchronized void received(int seq, int w, int h, int size) {
        if (firstSeq < 0) firstSeq = seq;
        maxSeq = Math.max(maxSeq, seq);
        packets++;
        bytes += size;
        long now = System.nanoTime();
        if (w == 0) {
            if (lastNs != 0) jitter += (Math.abs((now - lastNs) / 1e9 - 0.02) - jitter) / 16;
            lastNs = now;
            return;
        }
        frames++;
        width = w;
        height = h;
        received.tick();
        if (track instanceof VideoTrack) ((VideoTrack) track).deliver(new VideoFrame(new TextureBufferImpl(w, h), 0, now));
    }

    /** Packets missing between the first and the highest sequence number seen. */
    synchronized long lost() {
        return maxSeq < 0 ? 0 : Math.max(0, maxSeq - firstSeq + 1 - packets);
    }
}
