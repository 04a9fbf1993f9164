// Stand-in for the WebRTC engine (stubs/webrtc): a local or remote audio/video track; a disabled track sends nothing.
package livekit.org.webrtc;

public abstract class MediaStreamTrack {
    public enum MediaType { MEDIA_TYPE_AUDIO, MEDIA_TYPE_VIDEO }

    private final String id;
    volatile boolean enabled = true;
    volatile boolean disposed;

    MediaStreamTrack(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    public abstract String kind();

    public boolean enabled() {
        return enabled;
    }

    public boolean setEnabled(boolean enable) {
        enabled = enable;
        return true;
    }

    public void dispose() {
        disposed = true;
    }

    /** Sends and delivers only while enabled and not disposed. */
    boolean live() {
        return enabled && !disposed;
    }
}
