// Stand-in for the WebRTC engine (stubs/webrtc): two PeerConnections meet over one loopback TCP socket.
package livekit.org.webrtc;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The side that sets a local offer listens on 127.0.0.1; its host candidate (and the offer's m= line) names the
 * port. The side that answers dials it once it has a local answer and that candidate, and says hello with both ICE
 * ufrags; the listener takes the socket once the answer is applied. ICE states follow the socket: CHECKING, CONNECTED,
 * DISCONNECTED when it drops, FAILED when a dial fails; an offer with new ufrags (ICE restart) dials again. Data
 * channels open with the first connection and stay open across restarts. Each frame on the socket is a type byte, a
 * length and the payload. Callbacks come on the connection's own signaling thread.
 *
 * Media: each transceiver is an m= section (mid, direction, codecs from PeerConnectionFactory's table in preference order);
 * the answer's first codec is the one sent. While the socket is up, senders with an enabled track send MEDIA frames (audio
 * every 20 ms, video per captured frame) that the far side counts and hands to its remote track; PING/PONG every half
 * second measure the round trip. Media is never held for a later socket: what cannot go now is not sent.
 */
public class PeerConnection {
    public enum IceConnectionState { CHECKING, CONNECTED, COMPLETED, DISCONNECTED, FAILED, CLOSED }
    public enum IceGatheringState { GATHERING, COMPLETE }
    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED }
    public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }
    public enum IceTransportsType { ALL }
    public enum SdpSemantics { UNIFIED_PLAN }
    public enum BundlePolicy { BALANCED, MAXBUNDLE, MAXCOMPAT }
    public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }

    public static class IceServer {
        public final List<String> urls;
        public final String username;
        public final String password;

        IceServer(List<String> urls, String username, String password) {
            this.urls = urls;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(String url) {
            return new Builder(List.of(url));
        }

        public static Builder builder(List<String> urls) {
            return new Builder(urls);
        }

        public static class Builder {
            private final List<String> urls;
            private String username = "";
            private String password = "";

            Builder(List<String> urls) {
                this.urls = urls;
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(urls, username, password);
            }
        }
    }

    /** The ICE servers are kept but never contacted: the stand-in meets its peer over 127.0.0.1 only. */
    public static class RTCConfiguration {
        public final List<IceServer> iceServers;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;
        public IceTransportsType iceTransportsType = IceTransportsType.ALL;
        public int iceCandidatePoolSize;
        public boolean disableIPv6OnWifi;
        public BundlePolicy bundlePolicy = BundlePolicy.BALANCED;
        public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);
        void onIceConnectionChange(IceConnectionState newState);
        void onIceConnectionReceivingChange(boolean receiving);
        void onIceGatheringChange(IceGatheringState newState);
        void onIceCandidate(IceCandidate candidate);
        void onIceCandidatesRemoved(IceCandidate[] candidates);
        void onAddStream(MediaStream stream);
        void onRemoveStream(MediaStream stream);
        void onDataChannel(DataChannel dataChannel);
        void onRenegotiationNeeded();
        default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {}
        default void onStandardizedIceConnectionChange(IceConnectionState newState) {}
        default void onConnectionChange(PeerConnectionState newState) {}
        default void onIceCandidateError(IceCandidateErrorEvent event) {}
        default void onSelectedCandidatePairChanged(CandidatePairChangeEvent event) {}
        default void onTrack(RtpTransceiver transceiver) {}
    }

    // Frame types on the socket.
    static final byte HELLO = 0, DATA = 1, CHANNEL_CLOSED = 2, MEDIA = 3, PING = 4, PONG = 5;
    private static final String LOOPBACK = "127.0.0.1";
    private static final int ACTIVE_PORT = 9;   // the port an ICE-TCP active candidate names
    private static final double LINK_BPS = 10_000_000;   // the loopback link's capacity, as availableOutgoingBitrate

    private final Observer observer;
    private volatile Thread signalingThread;
    private final ThreadPoolExecutor signaling;
    private final Map<Integer, DataChannel> channels = new ConcurrentHashMap<>();
    private final ArrayDeque<byte[]> unsent = new ArrayDeque<>();   // frames held while the socket is down
    private long buffered;
    private SignalingState signalingState = SignalingState.STABLE;
    private IceConnectionState ice;
    private SessionDescription local;
    private String localUfrag, remoteUfrag, gathered, dialled, pendingPair;
    private int remotePort;
    private ServerSocket listener;
    private volatile Socket sock;
    private Socket pending;
    private boolean sctpUp, closed;
    private final List<RtpTransceiver> transceivers = new CopyOnWriteArrayList<>();
    private int nextMid = 1;
    private String remoteSdp = "";
    private volatile double rtt = -1;   // seconds, from the last PONG
    private ScheduledExecutorService media;
    private int ticks;

    PeerConnection(Observer observer) {
        this.observer = observer;
        signaling = new ThreadPoolExecutor(1, 1, 2, TimeUnit.SECONDS, new LinkedBlockingQueue<>(),
                r -> signalingThread = daemon(r, "webrtc-signaling"));
        signaling.allowCoreThreadTimeOut(true);
    }

    public void createOffer(SdpObserver o, MediaConstraints mc) {
        boolean restart = mc.has("IceRestart", "true");
        post(() -> {
            String ufrag = null, cand = null, error = null;
            StringBuilder m = new StringBuilder();
            int port = 0;
            synchronized (this) {
                try {
                    if (closed) throw new IOException("closed");
                    if (listener == null) listen();
                    ufrag = localUfrag == null || restart ? UUID.randomUUID().toString().substring(0, 8) : localUfrag;
                    port = listener.getLocalPort();
                    cand = candidate(port, ufrag);
                    for (RtpTransceiver t : transceivers) {
                        if (t.mid == null) t.mid = String.valueOf(nextMid++);
                        m.append(t.offer());
                    }
                } catch (IOException e) {
                    error = "listen: " + e.getMessage();
                }
            }
            if (error != null) o.onCreateFailure(error);
            // Once gathered, the candidate also rides in later offers.
            else o.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp(port, ufrag, cand.equals(gathered) ? cand : null) + m));
        });
    }

    public void createAnswer(SdpObserver o, MediaConstraints mc) {
        post(() -> {
            String ufrag;
            StringBuilder m = new StringBuilder();
            synchronized (this) {
                if (closed || signalingState != SignalingState.HAVE_REMOTE_OFFER) ufrag = null;
                else ufrag = localUfrag != null ? localUfrag : UUID.randomUUID().toString().substring(0, 8);
                for (Section s : sections(remoteSdp)) {
                    RtpTransceiver t = transceiver(s.mid);
                    if (t != null) m.append(t.answer(s.pts, s.dir));
                }
            }
            if (ufrag == null) o.onCreateFailure("no remote offer");
            else o.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp(ACTIVE_PORT, ufrag, null) + m));
        });
    }

    public void setLocalDescription(SdpObserver o, SessionDescription d) {
        post(() -> {
            boolean offer = d.type == SessionDescription.Type.OFFER;
            String cand = null, error = null;
            synchronized (this) {
                if (closed || offer == (signalingState == SignalingState.HAVE_REMOTE_OFFER)) {
                    error = "wrong state " + signalingState;
                } else {
                    local = d;
                    localUfrag = ufragOf(d.description);
                    if (!offer) for (Section s : sections(d.description)) {
                        RtpTransceiver t = transceiver(s.mid);
                        if (t != null) t.negotiated(s.pts);
                    }
                    setSignaling(offer ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.STABLE);
                    String c = candidate(offer ? listener.getLocalPort() : ACTIVE_PORT, localUfrag);
                    if (!c.equals(gathered)) gathered = cand = c;
                }
            }
            if (error != null) {
                o.onSetFailure(error);
                return;
            }
            o.onSetSuccess();
            if (cand != null) {
                observer.onIceGatheringChange(IceGatheringState.GATHERING);
                // The stub reports at most one host candidate per description and always tags it
                // with mid "0", while the engine gathers candidates from the host's own network
                // interfaces.
                observer.onIceCandidate(new IceCandidate("0", 0, cand));
                observer.onIceGatheringChange(IceGatheringState.COMPLETE);
            }
            if (!offer) dial();
        });
    }

    public void setRemoteDescription(SdpObserver o, SessionDescription d) {
        post(() -> {
            boolean offer = d.type == SessionDescription.Type.OFFER;
            String error = null;
            List<RtpTransceiver> tracks = new ArrayList<>();
            synchronized (this) {
                if (closed || offer == (signalingState == SignalingState.HAVE_LOCAL_OFFER)) {
                    error = "wrong state " + signalingState;
                } else {
                    String u = ufragOf(d.description);
                    if (!u.equals(remoteUfrag)) remotePort = 0;
                    remoteUfrag = u;
                    setSignaling(offer ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.STABLE);
                    for (String line : d.description.split("\r\n"))
                        if (line.startsWith("a=candidate:")) addCandidate(new IceCandidate("0", 0, line.substring(2)));
                    remoteSdp = d.description;
                    remoteMedia(offer, tracks);
                    if (!offer) {
                        if (sock == null) setIce(IceConnectionState.CHECKING);
                        adoptPending();
                    }
                }
            }
            if (error != null) {
                o.onSetFailure(error);
                return;
            }
            // Only onTrack is called for a new remote track here; the engine under Unified Plan
            // also calls onAddTrack with the receiver and its streams, which this stub never does.
            for (RtpTransceiver t : tracks) observer.onTrack(t);
            o.onSetSuccess();
        });
    }

    /**
     * The remote sections: a section meets the transceiver with its mid, or (in an offer) the first of its kind without
     * one, or a new receive-only one. A section that sends for the first time is a new remote track.
     */
    private void remoteMedia(boolean offer, List<RtpTransceiver> tracks) {
        for (Section s : sections(remoteSdp)) {
            RtpTransceiver t = transceiver(s.mid);
            if (t == null && !offer) continue;
            if (t == null) {
                for (RtpTransceiver u : transceivers) if (t == null && u.mid == null && u.getMediaType() == s.type()) t = u;
                if (t == null) t = add(s.type(), RtpTransceiver.RtpTransceiverDirection.RECV_ONLY, null);
                t.mid = s.mid;
                nextMid = Math.max(nextMid, Integer.parseInt(s.mid) + 1);
            }
            t.remoteDirection = s.dir;
            if (!offer) t.negotiated(s.pts);
            if (s.dir.startsWith("send") && !t.announced) {
                t.announced = true;
                tracks.add(t);
            }
        }
    }

    /**
     * The stream ids are not read in this stub, and neither this call nor addTransceiver or
     * createDataChannel fires onRenegotiationNeeded, unlike the engine, which tells the observer
     * when a new offer is needed.
     */
    public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        return add(track instanceof VideoTrack ? MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO : MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO,
                RtpTransceiver.RtpTransceiverDirection.SEND_RECV, track).sender;
    }

    public RtpTransceiver addTransceiver(MediaStreamTrack.MediaType type, RtpTransceiver.RtpTransceiverInit init) {
        return add(type, init.direction, null);
    }

    private synchronized RtpTransceiver add(MediaStreamTrack.MediaType type, RtpTransceiver.RtpTransceiverDirection dir, MediaStreamTrack track) {
        RtpTransceiver t = new RtpTransceiver(this, type, dir, track);
        transceivers.add(t);
        if (media == null && !closed) {
            media = Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "webrtc-media"));
            media.scheduleAtFixedRate(this::tick, 20, 20, TimeUnit.MILLISECONDS);
        }
        return t;
    }

    public List<RtpTransceiver> getTransceivers() {
        return new ArrayList<>(transceivers);
    }

    public List<RtpSender> getSenders() {
        List<RtpSender> out = new ArrayList<>();
        for (RtpTransceiver t : transceivers) out.add(t.sender);
        return out;
    }

    public List<RtpReceiver> getReceivers() {
        List<RtpReceiver> out = new ArrayList<>();
        for (RtpTransceiver t : transceivers) out.add(t.getReceiver());
        return out;
    }

    public synchronized SignalingState signalingState() {
        return signalingState;
    }

    /** The ICE servers are not used (see RTCConfiguration). */
    public synchronized boolean setConfiguration(RTCConfiguration config) {
        // Returns true whenever the connection is open without applying any field of the
        // configuration, unlike the engine, which applies the new settings and returns false for a
        // change it cannot make.
        return !closed;
    }

    /** Measured counters of each transceiver, and the connected pair with its round trip. */
    public void getStats(RTCStatsCollectorCallback callback) {
        // Unlike the engine's report, this one holds only the transceivers' entries and one
        // candidate pair with fixed ids, with no transport, codec or certificate entries.
        post(() -> {
            long us = System.currentTimeMillis() * 1000;
            Map<String, RTCStats> map = new HashMap<>();
            for (RtpTransceiver t : transceivers) t.stats(us, map);
            if (sock != null) {
                Map<String, Object> pair = new HashMap<>(Map.of("state", "succeeded", "nominated", true, "localCandidateId", "L",
                        "remoteCandidateId", "R", "availableOutgoingBitrate", LINK_BPS));
                if (rtt >= 0) pair.put("currentRoundTripTime", rtt);
                map.put("CP", new RTCStats(us, "candidate-pair", "CP", pair));
                map.put("L", new RTCStats(us, "local-candidate", "L", Map.of("candidateType", "host", "address", LOOPBACK, "protocol", "tcp")));
                map.put("R", new RTCStats(us, "remote-candidate", "R", Map.of("candidateType", "host", "address", LOOPBACK, "protocol", "tcp")));
            }
            callback.onStatsDelivered(new RTCStatsReport(us, map));
        });
    }

    /** Every 20 ms: audio packets; every half second a PING. */
    private void tick() {
        for (RtpTransceiver t : transceivers)
            if (t.getMediaType() == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO) t.sender.sendAudio();
        if (++ticks % 25 == 0) transmitMedia(PING, ByteBuffer.allocate(8).putLong(System.nanoTime()).array());
    }

    /** Like the engine's, this runs in turn with the calls before it on the signaling thread. */
    public boolean addIceCandidate(IceCandidate c) {
        if (Thread.currentThread() == signalingThread) return addCandidate(c);
        FutureTask<Boolean> t = new FutureTask<>(() -> addCandidate(c));
        try {
            signaling.execute(t);
            return t.get();
        } catch (Exception e) {
            return false;
        }
    }

    public synchronized DataChannel createDataChannel(String label, DataChannel.Init init) {
        if (closed) return null;
        DataChannel dc = new DataChannel(this, label, init.id);
        channels.put(init.id, dc);
        if (sctpUp) dc.changed(DataChannel.State.OPEN);
        return dc;
    }

    public void close() {
        synchronized (this) {
            if (closed) return;
            for (DataChannel dc : channels.values()) dc.close();
            closed = true;
            if (media != null) media.shutdown();
            quietly(sock);
            quietly(pending);
            quietly(listener);
            sock = null;
            setSignaling(SignalingState.CLOSED);
            setIce(IceConnectionState.CLOSED);
        }
    }

    public void dispose() {
        close();
        // After closing, only the signaling thread is stopped; the engine's dispose also disposes
        // the transceivers' senders and receivers and frees the connection's native object.
        signaling.shutdown();
    }

    void post(Runnable r) {
        try {
            signaling.execute(r);
        } catch (java.util.concurrent.RejectedExecutionException ignored) {
            // disposed
        }
    }

    synchronized long buffered() {
        return buffered;
    }

    /** Writes one frame, or holds it until the next socket if this one is down. */
    synchronized boolean transmit(byte type, byte[] payload) {
        if (closed) return false;
        byte[] f = frame(type, payload);
        Socket s = sock;
        if (s != null && unsent.isEmpty()) {
            try {
                s.getOutputStream().write(f);
                return true;
            } catch (IOException e) {
                dropped(s, null);
            }
        }
        unsent.add(f);
        buffered += f.length;
        return true;
    }

    /** Writes one media frame now, or drops it while the socket is down. */
    synchronized boolean transmitMedia(byte type, byte[] payload) {
        Socket s = sock;
        if (closed || s == null || !unsent.isEmpty()) return false;
        try {
            s.getOutputStream().write(frame(type, payload));
            return true;
        } catch (IOException e) {
            dropped(s, null);
            return false;
        }
    }

    private void media(byte[] f) {
        ByteBuffer b = ByteBuffer.wrap(f, 1, f.length - 1);
        if (f[0] == PING) {
            transmitMedia(PONG, Arrays.copyOfRange(f, 1, f.length));
        } else if (f[0] == PONG) {
            rtt = (System.nanoTime() - b.getLong()) / 1e9;
        } else {
            RtpTransceiver t = transceiver(String.valueOf(b.getShort()));
            if (t != null) t.getReceiver().received(b.getInt(), b.getShort(), b.getShort(), f.length - 1);
        }
    }

    private RtpTransceiver transceiver(String mid) {
        for (RtpTransceiver t : transceivers) if (mid.equals(t.mid)) return t;
        return null;
    }

    private synchronized boolean addCandidate(IceCandidate c) {
        if (closed || remoteUfrag == null || c.sdp == null) return false;
        List<String> f = Arrays.asList(c.sdp.split(" "));
        int u = f.indexOf("ufrag");
        if (f.size() < 8 || !LOOPBACK.equals(f.get(4)) || u < 0 || u + 1 >= f.size()) return false;
        if (!f.get(u + 1).equals(remoteUfrag)) return false;   // another ICE generation
        // An active candidate is met when its side dials in.
        if (!f.contains("passive")) return true;
        try {
            remotePort = Integer.parseInt(f.get(5));
        } catch (NumberFormatException e) {
            return false;
        }
        dial();
        return true;
    }

    /** The answering side dials the offer's candidate, once per pair of ufrags. */
    private synchronized void dial() {
        if (closed || remotePort == 0 || local == null || local.type != SessionDescription.Type.ANSWER
                || signalingState != SignalingState.STABLE) return;
        String pair = remoteUfrag + " " + localUfrag;   // the offer's ufrag, then the answer's
        if (pair.equals(dialled)) return;
        dialled = pair;
        int port = remotePort;
        if (sock == null) setIce(IceConnectionState.CHECKING);
        daemon(() -> serve(new Socket(), pair, port), "webrtc-dial").start();
    }

    private void listen() throws IOException {
        ServerSocket ss = listener = new ServerSocket(0, 8, InetAddress.getByName(LOOPBACK));
        daemon(() -> {
            try {
                while (true) {
                    Socket s = ss.accept();
                    daemon(() -> serve(s, null, 0), "webrtc-read").start();
                }
            } catch (IOException e) {
                // closed
            }
        }, "webrtc-listen").start();
    }

    /** One socket's reader: dials first when [port] is set, then the hellos, then frames until it drops. */
    private void serve(Socket s, String pair, int port) {
        boolean up = false;
        try {
            if (port > 0) {
                s.connect(new InetSocketAddress(InetAddress.getByName(LOOPBACK), port), 5000);
                s.getOutputStream().write(frame(HELLO, pair.getBytes(StandardCharsets.UTF_8)));
            }
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            byte[] hello = read(in);
            if (hello[0] != HELLO) throw new IOException("no hello");
            String text = new String(hello, 1, hello.length - 1, StandardCharsets.UTF_8);
            if (pair == null) offered(s, text);
            else if (!text.equals(pair) || !(up = adopt(s, pair, false))) throw new IOException("refused");
            while (true) {
                byte[] f = read(in);
                if (s != sock) continue;
                if (f[0] >= MEDIA) {
                    media(f);
                    continue;
                }
                ByteBuffer b = ByteBuffer.wrap(f, 1, f.length - 1);
                DataChannel dc = channels.get((int) b.getShort());
                if (dc == null) continue;
                if (f[0] == DATA) dc.received(Arrays.copyOfRange(f, 4, f.length), b.get() == 1);
                else if (f[0] == CHANNEL_CLOSED) dc.changed(DataChannel.State.CLOSED);
            }
        } catch (Exception e) {
            dropped(s, up ? null : pair);
        }
    }

    /** The listener got a hello: it waits as pending until the answer with the same ufrags is applied. */
    private synchronized void offered(Socket s, String pair) throws IOException {
        if (closed || localUfrag == null || !pair.startsWith(localUfrag + " ")) throw new IOException("stale hello");
        quietly(pending);
        pending = s;
        pendingPair = pair;
        adoptPending();
    }

    private synchronized void adoptPending() {
        if (pending == null || local == null || local.type != SessionDescription.Type.OFFER
                || signalingState != SignalingState.STABLE || !pendingPair.equals(localUfrag + " " + remoteUfrag)) return;
        Socket s = pending;
        pending = null;
        adopt(s, pendingPair, true);
    }

    private synchronized boolean adopt(Socket s, String pair, boolean answerHello) {
        if (closed || (!answerHello && !pair.equals(dialled))) {
            quietly(s);
            return false;
        }
        if (sock != null && sock != s) quietly(sock);
        sock = s;
        try {
            if (answerHello) s.getOutputStream().write(frame(HELLO, pair.getBytes(StandardCharsets.UTF_8)));
            while (!unsent.isEmpty()) {
                s.getOutputStream().write(unsent.peek());
                buffered -= unsent.poll().length;
            }
        } catch (IOException e) {
            dropped(s, null);
            return false;
        }
        setIce(IceConnectionState.CONNECTED);
        if (!sctpUp) {
            sctpUp = true;
            for (DataChannel dc : channels.values()) dc.changed(DataChannel.State.OPEN);
        }
        return true;
    }

    /** A socket ended: the current one means DISCONNECTED, a dial that never connected means FAILED. */
    private synchronized void dropped(Socket s, String failedPair) {
        quietly(s);
        if (s == pending) pending = null;
        if (closed) return;
        if (s == sock) {
            sock = null;
            setIce(IceConnectionState.DISCONNECTED);
        } else if (failedPair != null && failedPair.equals(dialled) && sock == null) {
            dialled = null;
            setIce(IceConnectionState.FAILED);
        }
    }

    /**
     * Only onIceConnectionChange is posted; unlike the engine, which also reports
     * onStandardizedIceConnectionChange and onConnectionChange, this stub never calls those two,
     * so an observer that waits on PeerConnectionState hears nothing.
     */
    private void setIce(IceConnectionState s) {
        if (ice == s) return;
        ice = s;
        post(() -> observer.onIceConnectionChange(s));
    }

    private void setSignaling(SignalingState s) {
        if (signalingState == s) return;
        signalingState = s;
        post(() -> observer.onSignalingChange(s));
    }

    private static String sdp(int port, String ufrag, String candidate) {
        return "v=0\r\no=- 0 2 IN IP4 " + LOOPBACK + "\r\ns=-\r\nt=0 0\r\nm=application " + port
                + " TCP/DTLS/SCTP webrtc-datachannel\r\nc=IN IP4 " + LOOPBACK + "\r\na=ice-ufrag:" + ufrag
                + "\r\na=mid:0\r\n" + (candidate == null ? "" : "a=" + candidate + "\r\n");
    }

    /** An audio or video m= section of an SDP: its mid, direction and payload types. */
    private static final class Section {
        String kind, mid = "", dir = "sendrecv";
        final List<Integer> pts = new ArrayList<>();

        MediaStreamTrack.MediaType type() {
            return kind.equals("video") ? MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO : MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO;
        }
    }

    private static List<Section> sections(String sdp) {
        List<Section> out = new ArrayList<>();
        Section cur = null;
        for (String line : sdp.split("\r\n")) {
            if (line.startsWith("m=")) {
                String[] f = line.substring(2).split(" ");
                cur = f[0].equals("audio") || f[0].equals("video") ? new Section() : null;
                if (cur == null) continue;
                cur.kind = f[0];
                for (int i = 3; i < f.length; i++) cur.pts.add(Integer.valueOf(f[i]));
                out.add(cur);
            } else if (cur != null && line.startsWith("a=mid:")) {
                cur.mid = line.substring(6);
            } else if (cur != null && line.matches("a=(sendrecv|sendonly|recvonly|inactive)")) {
                cur.dir = line.substring(2);
            }
        }
        return out;
    }

    private static String candidate(int port, String ufrag) {
        return "candidate:1 1 tcp 2105524479 " + LOOPBACK + " " + port + " typ host tcptype "
                + (port == ACTIVE_PORT ? "active" : "passive") + " ufrag " + ufrag;
    }

    private static String ufragOf(String sdp) {
        for (String line : sdp.split("\r\n")) if (line.startsWith("a=ice-ufrag:")) return line.substring(12);
        return "";
    }

    private static byte[] frame(byte type, byte[] payload) {
        return ByteBuffer.allocate(5 + payload.length).put(type).putInt(payload.length).put(payload).array();
    }

    /** One frame: its type byte, then the payload. */
    private static byte[] read(DataInputStream in) throws IOException {
        byte type = in.readByte();
        byte[] f = new byte[1 + in.readInt()];
        f[0] = type;
        in.readFully(f, 1, f.length - 1);
        return f;
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    private static void quietly(java.io.Closeable c) {
        try {
            if (c != null) c.close();
        } catch (IOException ignored) {
            // already gone
        }
    }
}
