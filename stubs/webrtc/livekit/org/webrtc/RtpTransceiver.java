// Stand-in for the WebRTC engine (stubs/webrtc): one m= section: its sender, receiver, codec preferences and negotiated codec.
package livekit.org.webrtc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class RtpTransceiver {
    public enum RtpTransceiverDirection { SEND_RECV, SEND_ONLY, RECV_ONLY, INACTIVE }

    public static final class RtpTransceiverInit {
        final RtpTransceiverDirection direction;

        public RtpTransceiverInit(RtpTransceiverDirection direction) {
            this.direction = direction;
        }
    }

    final PeerConnection pc;
    private final MediaStreamTrack.MediaType type;
    private final RtpTransceiverDirection direction;
    final RtpSender sender;
    private final RtpReceiver receiver;
    volatile String mid;                          // set by the first offer, or by the remote offer it answers
    private volatile List<RtpCapabilities.CodecCapability> prefs = List.of();
    volatile RtpCapabilities.CodecCapability codec;   // the answer's first media codec
    volatile String remoteDirection = "inactive";
    boolean announced;                            // onTrack was called

    RtpTransceiver(PeerConnection pc, MediaStreamTrack.MediaType type, RtpTransceiverDirection direction, MediaStreamTrack track) {
        this.pc = pc;
        this.type = type;
        this.direction = direction;
        sender = new RtpSender(this, track);
        String id = UUID.randomUUID().toString();
        receiver = new RtpReceiver(video() ? new VideoTrack(id, null) : new AudioTrack(id));
    }

    public MediaStreamTrack.MediaType getMediaType() {
        return type;
    }

    public RtpReceiver getReceiver() {
        return receiver;
    }

    /** Codecs from the receiver capabilities, in the order wanted; an empty list restores the default order. */
    public RtcError setCodecPreferences(List<RtpCapabilities.CodecCapability> codecs) {
        List<RtpCapabilities.CodecCapability> caps = PeerConnectionFactory.codecs(type, false);
        boolean media = false;
        for (RtpCapabilities.CodecCapability c : codecs) {
            if (!caps.contains(c)) return new RtcError("Invalid codec preferences: " + c.mimeType + " is not a capability.");
            media |= !c.companion();
        }
        if (!codecs.isEmpty() && !media) return new RtcError("Invalid codec preferences: only RTX, RED or FEC codecs.");
        prefs = new ArrayList<>(codecs);
        return new RtcError(null);
    }

    private boolean video() {
        return type == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO;
    }

    boolean sends() {
        return direction == RtpTransceiverDirection.SEND_RECV || direction == RtpTransceiverDirection.SEND_ONLY;
    }

    boolean receives() {
        return direction == RtpTransceiverDirection.SEND_RECV || direction == RtpTransceiverDirection.RECV_ONLY;
    }

    /** Negotiated, ours to send, and the far side takes it. */
    boolean sending() {
        return codec != null && sends() && (remoteDirection.equals("sendrecv") || remoteDirection.equals("recvonly"));
    }

    static String direction(boolean send, boolean recv) {
        return send ? (recv ? "sendrecv" : "sendonly") : (recv ? "recvonly" : "inactive");
    }

    String offer() {
        return section(prefs.isEmpty() ? PeerConnectionFactory.codecs(type, false) : prefs, direction(sends(), receives()));
    }

    /** The answer keeps the offered codecs this side can take: in the offer's order, or in its own preferences' order. */
    String answer(List<Integer> offered, String remoteDir) {
        List<RtpCapabilities.CodecCapability> out = new ArrayList<>();
        if (prefs.isEmpty()) {
            for (int pt : offered)
                for (RtpCapabilities.CodecCapability c : PeerConnectionFactory.codecs(type, false)) if (c.preferredPayloadType == pt) out.add(c);
        } else {
            for (RtpCapabilities.CodecCapability c : prefs) if (offered.contains(c.preferredPayloadType)) out.add(c);
        }
        boolean remoteSends = remoteDir.startsWith("send");
        boolean remoteTakes = remoteDir.equals("sendrecv") || remoteDir.equals("recvonly");
        return section(out, direction(sends() && remoteTakes, receives() && remoteSends));
    }

    private String section(List<RtpCapabilities.CodecCapability> codecs, String dir) {
        StringBuilder pts = new StringBuilder();
        StringBuilder lines = new StringBuilder();
        for (RtpCapabilities.CodecCapability c : codecs) {
            pts.append(' ').append(c.preferredPayloadType);
            lines.append(c.sdp());
        }
        // Unlike WebRTC's SDP, a section here has no ICE, DTLS, msid or SSRC lines: only the
        // codecs, mid and direction.
        return "m=" + (video() ? "video" : "audio") + " 9 UDP/TLS/RTP/SAVPF" + pts + "\r\nc=IN IP4 0.0.0.0\r\na=mid:" + mid
                + "\r\na=" + dir + "\r\n" + lines;
    }

    /** The answer's payload types, in order: the first media codec is the one both sides send. */
    void negotiated(List<Integer> pts) {
        for (int pt : pts)
            for (RtpCapabilities.CodecCapability c : PeerConnectionFactory.CODECS)
                if (c.preferredPayloadType == pt && c.kind == type && !c.companion()) {
                    codec = c;
                    return;
                }
    }

    void stats(long us, Map<String, RTCStats> map) {
        RtpCapabilities.CodecCapability c = codec;
        if (c == null) return;
        String kind = video() ? "video" : "audio";
        map.put("C" + mid, new RTCStats(us, "codec", "C" + mid, Map.of("mimeType", c.mimeType, "payloadType", (long) c.preferredPayloadType)));
        if (sends()) {
            Map<String, Object> m = new HashMap<>(Map.of("kind", kind, "codecId", "C" + mid, "packetsSent", sender.packets, "bytesSent", sender.bytes));
            if (video() && sender.frames > 0) {
                m.put("framesEncoded", sender.frames);
                m.put("framesPerSecond", (double) sender.sent.perSecond());
                m.put("frameWidth", (long) sender.width);
                m.put("frameHeight", (long) sender.height);
                // Always none here; WebRTC reports cpu, bandwidth or other when it limits quality.
                m.put("qualityLimitationReason", "none");
            }
            map.put("OT" + mid, new RTCStats(us, "outbound-rtp", "OT" + mid, m));
            MediaStreamTrack t = sender.track();
            // Only video tracks get a media-source entry here; WebRTC reports one for audio tracks
            // as well.
            if (t instanceof VideoTrack && ((VideoTrack) t).source != null)
                map.put("S" + mid, new RTCStats(us, "media-source", "S" + mid,
                        Map.of("kind", kind, "framesPerSecond", (double) ((VideoTrack) t).source.captured.perSecond())));
        }
        synchronized (receiver) {
            if (receiver.packets == 0) return;
            Map<String, Object> m = new HashMap<>(Map.of("kind", kind, "codecId", "C" + mid, "packetsReceived", receiver.packets,
                    "bytesReceived", receiver.bytes, "packetsLost", receiver.lost(), "jitter", receiver.jitter));
            if (video()) {
                m.put("framesDecoded", receiver.frames);
                m.put("framesPerSecond", (double) receiver.received.perSecond());
                m.put("frameWidth", (long) receiver.width);
                m.put("frameHeight", (long) receiver.height);
            }
            map.put("IT" + mid, new RTCStats(us, "inbound-rtp", "IT" + mid, m));
        }
    }
}
