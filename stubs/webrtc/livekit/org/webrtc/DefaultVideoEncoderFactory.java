// Stand-in for the WebRTC engine (stubs/webrtc): the video encoders; the stand-in's codecs are PeerConnectionFactory's table.
package livekit.org.webrtc;

public class DefaultVideoEncoderFactory {
    public DefaultVideoEncoderFactory(EglBase.Context eglContext, boolean enableIntelVp8Encoder, boolean enableH264HighProfile) {
    }
}
