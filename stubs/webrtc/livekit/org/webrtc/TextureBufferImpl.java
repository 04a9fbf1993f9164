// Stand-in for the WebRTC engine (stubs/webrtc): the buffer of a camera (or received) frame: its size only.
package livekit.org.webrtc;

public class TextureBufferImpl implements VideoFrame.Buffer {
    private final int width;
    private final int height;

    TextureBufferImpl(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public void retain() {
    }

    @Override
    public void release() {
    }
}
