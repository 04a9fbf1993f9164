// Stand-in for the WebRTC engine (stubs/webrtc): a negotiated data channel carried in its PeerConnection's socket.
package livekit.org.webrtc;

import java.nio.ByteBuffer;

public class DataChannel {
    /**
     * The library's Init also has maxRetransmitTimeMs, maxRetransmits and protocol, which this
     * stub leaves out.
     */
    public static class Init {
        public boolean ordered = true;
        public boolean negotiated;
        public int id = -1;
    }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    public interface Observer {
        void onBufferedAmountChange(long previousAmount);
        void onStateChange();
        void onMessage(Buffer buffer);
    }

    /**
     * The library's State also has CLOSING, passed through before CLOSED; here close() goes
     * straight to CLOSED.
     */
    public enum State { CONNECTING, OPEN, CLOSED }

    private final PeerConnection pc;
    private final String label;
    final int id;
    private volatile State state = State.CONNECTING;
    private volatile Observer observer;

    DataChannel(PeerConnection pc, String label, int id) {
        this.pc = pc;
        this.label = label;
        this.id = id;
    }

    public String label() {
        return label;
    }

    public void registerObserver(Observer observer) {
        this.observer = observer;
    }

    public void unregisterObserver() {
        observer = null;
    }

    public State state() {
        return state;
    }

    /** Bytes the connection holds while its socket is down. */
    public long bufferedAmount() {
        return pc.buffered();
    }

    public boolean send(Buffer buffer) {
        if (state != State.OPEN) return false;
        byte[] d = new byte[buffer.data.remaining()];
        buffer.data.get(d);
        ByteBuffer p = ByteBuffer.allocate(3 + d.length).putShort((short) id).put((byte) (buffer.binary ? 1 : 0)).put(d);
        return pc.transmit(PeerConnection.DATA, p.array());
    }

    /** Ends the channel here and tells the far end, whose channel closes too. */
    public void close() {
        if (state == State.CLOSED) return;
        pc.transmit(PeerConnection.CHANNEL_CLOSED, ByteBuffer.allocate(2).putShort((short) id).array());
        changed(State.CLOSED);
    }

    public void dispose() {
        unregisterObserver();
        close();
    }

    void changed(State s) {
        if (state == s || state == State.CLOSED) return;
        state = s;
        pc.post(() -> {
            Observer o = observer;
            if (o != null) o.onStateChange();
        });
    }

    void received(byte[] data, boolean binary) {
        if (state != State.OPEN) return;
        pc.post(() -> {
            Observer o = observer;
            if (o != null) o.onMessage(new Buffer(ByteBuffer.wrap(data), binary));
        });
    }
}
