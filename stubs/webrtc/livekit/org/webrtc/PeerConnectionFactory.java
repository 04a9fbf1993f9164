// Stand-in for the WebRTC engine (stubs/webrtc): makes the loopback PeerConnections, tracks and sources; no native code to load.
package livekit.org.webrtc;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import java.util.ArrayList;
import java.util.List;
import livekit.org.webrtc.audio.JavaAudioDeviceModule;

public class PeerConnectionFactory {
    private static volatile boolean initialized;

    public static class InitializationOptions {
        public static Builder builder(Context context) {
            return new Builder();
        }

        // The stand-in has no internal tracer and no field trials.
        public static class Builder {
            public Builder setEnableInternalTracer(boolean enable) {
                return this;
            }

            public Builder setFieldTrials(String fieldTrials) {
                return this;
            }

            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions();
            }
        }
    }

    // networkIgnoreMask is not applied: the stand-in meets its peer over 127.0.0.1 only.
    public static class Options {
        public int networkIgnoreMask;
    }

    // The audio module and codec factories are taken and kept out of the way: codecs come from CODECS below.
    public static class Builder {
        public Builder setOptions(Options options) {
            return this;
        }

        public Builder setAudioDeviceModule(JavaAudioDeviceModule adm) {
            return this;
        }

        public Builder setVideoEncoderFactory(DefaultVideoEncoderFactory factory) {
            return this;
        }

        public Builder setVideoDecoderFactory(DefaultVideoDecoderFactory factory) {
            return this;
        }

        public PeerConnectionFactory createPeerConnectionFactory() {
            if (!initialized) throw new IllegalStateException("PeerConnectionFactory.initialize was not called");
            return new PeerConnectionFactory();
        }
    }

    private static final MediaStreamTrack.MediaType AUDIO = MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO;
    private static final MediaStreamTrack.MediaType VIDEO = MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO;

    /** Every codec the stand-in knows, in the engine's default order; H.264 and H.265 only where the host has them. */
    static final List<RtpCapabilities.CodecCapability> CODECS = List.of(
            new RtpCapabilities.CodecCapability(111, "opus", AUDIO, 48000, 2, "minptime=10;useinbandfec=1"),
            new RtpCapabilities.CodecCapability(63, "red", AUDIO, 48000, 2, ""),
            new RtpCapabilities.CodecCapability(9, "G722", AUDIO, 8000, 1, ""),
            new RtpCapabilities.CodecCapability(0, "PCMU", AUDIO, 8000, 1, ""),
            new RtpCapabilities.CodecCapability(96, "VP8", VIDEO, 90000, null, ""),
            new RtpCapabilities.CodecCapability(97, "rtx", VIDEO, 90000, null, "apt=96"),
            new RtpCapabilities.CodecCapability(98, "VP9", VIDEO, 90000, null, "profile-id=0"),
            new RtpCapabilities.CodecCapability(102, "H264", VIDEO, 90000, null,
                    "level-asymmetry-allowed=1;packetization-mode=1;profile-level-id=42e01f"),
            new RtpCapabilities.CodecCapability(104, "H264", VIDEO, 90000, null,
                    "level-asymmetry-allowed=1;packetization-mode=1;profile-level-id=640c1f"),
            new RtpCapabilities.CodecCapability(45, "AV1", VIDEO, 90000, null, ""),
            new RtpCapabilities.CodecCapability(49, "H265", VIDEO, 90000, null, "level-id=93;profile-id=1;tier-flag=0;tx-mode=SRST"),
            new RtpCapabilities.CodecCapability(116, "red", VIDEO, 90000, null, ""),
            new RtpCapabilities.CodecCapability(117, "ulpfec", VIDEO, 90000, null, ""));

    static List<RtpCapabilities.CodecCapability> codecs(MediaStreamTrack.MediaType type, boolean send) {
        List<RtpCapabilities.CodecCapability> out = new ArrayList<>();
        for (RtpCapabilities.CodecCapability c : CODECS)
            if (c.kind == type && (!c.name.startsWith("H26") || hostHas(c.name.equals("H264") ? "video/avc" : "video/hevc", send))) out.add(c);
        return out;
    }

    /** Like the hardware codec factories: an encoder (or decoder) of [mime] in the host's MediaCodecList. */
    private static boolean hostHas(String mime, boolean encoder) {
        for (MediaCodecInfo i : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos())
            if (i.isEncoder() == encoder) for (String t : i.getSupportedTypes()) if (t.equalsIgnoreCase(mime)) return true;
        return false;
    }

    public static void initialize(InitializationOptions options) {
        initialized = true;
    }

    public static Builder builder() {
        return new Builder();
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration config, PeerConnection.Observer observer) {
        // The configuration is not read in this stub, unlike the engine, which applies its ICE
        // servers and its bundle and gathering policies to the new connection.
        return new PeerConnection(observer);
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        // The constraints are ignored here; the engine applies them to the audio processing of the
        // new source.
        return new AudioSource();
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        return new AudioTrack(id);
    }

    public VideoSource createVideoSource(boolean isScreencast) {
        // isScreencast is ignored in this stub, unlike the engine, which uses it to tune how the
        // source adapts.
        return new VideoSource();
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        return new VideoTrack(id, source);
    }

    public RtpCapabilities getRtpSenderCapabilities(MediaStreamTrack.MediaType type) {
        return new RtpCapabilities(codecs(type, true));
    }

    public RtpCapabilities getRtpReceiverCapabilities(MediaStreamTrack.MediaType type) {
        return new RtpCapabilities(codecs(type, false));
    }

    /**
     * An empty body here; the engine's dispose frees the native factory.
     */
    public void dispose() {
    }
}
