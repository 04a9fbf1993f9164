// Stand-in for the WebRTC engine (stubs/webrtc): sends its track's packets (audio every 20 ms, video per captured frame).
package livekit.org.webrtc;

import java.nio.ByteBuffer;

public class RtpSender {
    private final RtpTransceiver transceiver;
    private volatile MediaStreamTrack track;
    private volatile RtpParameters parameters = new RtpParameters();
    private int seq;
    long packets, bytes, frames;
    int width, height;
    final FrameRate sent = new FrameRate();
    private double credit = 1;   // frames the encoding's maxFramerate lets through now
    private long lastFrameNs;

    RtpSender(RtpTransceiver transceiver, MediaStreamTrack track) {
        this.transceiver = transceiver;
        setTrack(track, false);
    }

    public MediaStreamTrack track() {
        return track;
    }

    /** A null track sends nothing (hold). */
    public boolean setTrack(MediaStreamTrack t, boolean takeOwnership) {
        // takeOwnership is ignored: WebRTC disposes an owned track when it is replaced, while this
        // stub never disposes one.
        if (track instanceof VideoTrack) ((VideoTrack) track).senders.remove(this);
        track = t;
        if (t instanceof VideoTrack) ((VideoTrack) t).senders.add(this);
        return true;
    }

    public RtpParameters getParameters() {
        // Returns the stored object itself, so edits apply at once; WebRTC returns a fresh copy on
        // each call.
        return parameters;
    }

    public boolean setParameters(RtpParameters parameters) {
        // Always true with no check; WebRTC can refuse invalid parameters and return false.
        this.parameters = parameters;
        return true;
    }

    void sendAudio() {
        if (live()) send(50, 0, 0);
    }

    synchronized void sendFrame(VideoFrame f) {
        if (!live()) return;
        Integer fps = parameters.encodings.get(0).maxFramerate;
        long now = System.nanoTime();
        if (fps != null && lastFrameNs != 0) credit = Math.min(2, credit + (now - lastFrameNs) * fps / 1e9);
        lastFrameNs = now;
        if (fps != null && credit < 1) return;
        credit -= 1;
        width = f.getRotatedWidth();
        height = f.getRotatedHeight();
        if (send(fps != null ? fps : 30, width, height)) {
            frames++;
            sent.tick();
        }
    }

    private boolean live() {
        MediaStreamTrack t = track;
        return t != null && t.live() && transceiver.sending();
    }

    /** One packet: mid, sequence number, frame size, then padding up to the encoding's bitrate share (at most 1200 bytes). */
    private synchronized boolean send(int perSecond, int w, int h) {
        Integer max = parameters.encodings.get(0).maxBitrateBps;
        int bps = max != null ? max : (w == 0 ? 32_000 : 1_000_000);
        int size = Math.max(16, Math.min(1200, bps / 8 / perSecond));
        ByteBuffer p = ByteBuffer.allocate(size).putShort(Short.parseShort(transceiver.mid)).putInt(seq)
                .putShort((short) w).putShort((short) h);
        if (!transceiver.pc.transmitMedia(PeerConnection.MEDIA, p.array())) return false;
        seq++;
        packets++;
        bytes += size;
        return true;
    }
}
