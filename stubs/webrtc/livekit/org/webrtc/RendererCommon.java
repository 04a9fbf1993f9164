// Stand-in for the WebRTC engine (stubs/webrtc): renderer options; the stand-in's renderer fills its view, so scaling has no effect.
package livekit.org.webrtc;

public class RendererCommon {
    public interface RendererEvents {
    }

    public enum ScalingType { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED }
}
