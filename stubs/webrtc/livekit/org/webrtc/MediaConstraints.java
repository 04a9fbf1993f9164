// Stand-in for the WebRTC engine (stubs/webrtc): offer/answer options; the stand-in reads "IceRestart".
package livekit.org.webrtc;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the library's class, this stub has no optional list.
 */
public class MediaConstraints {
    public static class KeyValuePair {
        final String key;
        final String value;

        public KeyValuePair(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }

    public final List<KeyValuePair> mandatory = new ArrayList<>();

    boolean has(String key, String value) {
        for (KeyValuePair p : mandatory) if (p.key.equals(key) && p.value.equals(value)) return true;
        return false;
    }
}
