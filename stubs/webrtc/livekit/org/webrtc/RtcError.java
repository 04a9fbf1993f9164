// Stand-in for the WebRTC engine (stubs/webrtc): the result of setCodecPreferences.
package livekit.org.webrtc;

public class RtcError {
    private final String message;   // null when it went well

    RtcError(String message) {
        this.message = message;
    }

    public boolean isError() {
        return message != null;
    }

    @Override
    public String toString() {
        return message == null ? "OK" : message;
    }
}
