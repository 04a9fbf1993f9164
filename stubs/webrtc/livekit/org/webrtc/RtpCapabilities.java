// Stand-in for the WebRTC engine (stubs/webrtc): codecs the factory can send or receive (PeerConnectionFactory's table).
package livekit.org.webrtc;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RtpCapabilities {
    public static class CodecCapability {
        public final int preferredPayloadType;
        public final String name;
        public final MediaStreamTrack.MediaType kind;
        public final int clockRate;
        public final Integer numChannels;
        public final Map<String, String> parameters = new LinkedHashMap<>();
        public final String mimeType;

        CodecCapability(int pt, String name, MediaStreamTrack.MediaType kind, int clockRate, Integer channels, String fmtp) {
            this.preferredPayloadType = pt;
            this.name = name;
            this.kind = kind;
            this.clockRate = clockRate;
            this.numChannels = channels;
            for (String p : fmtp.split(";")) if (p.contains("=")) parameters.put(p.substring(0, p.indexOf('=')), p.substring(p.indexOf('=') + 1));
            mimeType = (kind == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO ? "audio/" : "video/") + name;
        }

        /** Retransmission, redundancy and FEC travel with a media codec and are never one themselves. */
        boolean companion() {
            String n = name.toLowerCase();
            return n.equals("rtx") || n.equals("red") || n.equals("ulpfec") || n.startsWith("flexfec");
        }

        /** The codec's rtpmap and fmtp lines. */
        String sdp() {
            // WebRTC's CodecCapability has no such method; here the transceiver builds its offer
            // and answer text from these lines.
            StringBuilder s = new StringBuilder("a=rtpmap:" + preferredPayloadType + " " + name + "/" + clockRate
                    + (numChannels == null ? "" : "/" + numChannels) + "\r\n");
            if (!parameters.isEmpty()) {
                s.append("a=fmtp:").append(preferredPayloadType).append(' ');
                parameters.forEach((k, v) -> s.append(k).append('=').append(v).append(';'));
                s.setLength(s.length() - 1);
                s.append("\r\n");
            }
            return s.toString();
        }
    }

    public final List<CodecCapability> codecs;

    RtpCapabilities(List<CodecCapability> codecs) {
        this.codecs = codecs;
    }
}
