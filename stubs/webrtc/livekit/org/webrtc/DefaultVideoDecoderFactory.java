// Stand-in for the WebRTC engine (stubs/webrtc): the video decoders; the stand-in's codecs are PeerConnectionFactory's table.
package livekit.org.webrtc;

public class DefaultVideoDecoderFactory {
    public DefaultVideoDecoderFactory(EglBase.Context eglContext) {
    }
}
