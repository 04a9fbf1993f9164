// Stand-in for the WebRTC engine (stubs/webrtc): a sender's one encoding; its bitrate and frame-rate caps shape what it sends.
package livekit.org.webrtc;

import java.util.List;

public class RtpParameters {
    public enum DegradationPreference { DISABLED, MAINTAIN_FRAMERATE, MAINTAIN_RESOLUTION, BALANCED }

    public static class Encoding {
        public Integer maxBitrateBps;
        public Integer minBitrateBps;
        public Integer maxFramerate;

        Encoding() {
        }
    }

    public final List<Encoding> encodings = List.of(new Encoding());
    public DegradationPreference degradationPreference = DegradationPreference.BALANCED;

    RtpParameters() {
    }
}
