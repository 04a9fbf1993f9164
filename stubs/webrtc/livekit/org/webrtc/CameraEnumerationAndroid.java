// Stand-in for the WebRTC engine (stubs/webrtc): capture formats and the closest supported size and frame-rate range.
package livekit.org.webrtc;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CameraEnumerationAndroid {
    public static class CaptureFormat {
        /** Frames per second times 1000. */
        public static class FramerateRange {
            public int min;
            public int max;

            public FramerateRange(int min, int max) {
                this.min = min;
                this.max = max;
            }

            @Override
            public String toString() {
                return "[" + (min / 1000f) + ":" + (max / 1000f) + "]";
            }
        }

        public final int width;
        public final int height;
        public final FramerateRange framerate;

        public CaptureFormat(int width, int height, FramerateRange framerate) {
            this.width = width;
            this.height = height;
            this.framerate = framerate;
        }
    }

    /** The range whose top is nearest the request, then the one reaching lowest. */
    public static CaptureFormat.FramerateRange getClosestSupportedFramerateRange(List<CaptureFormat.FramerateRange> ranges, int requestedFps) {
        return Collections.min(ranges, Comparator.comparingInt((CaptureFormat.FramerateRange r) -> Math.abs(r.max - requestedFps * 1000))
                .thenComparingInt(r -> r.min));
    }

    public static Size getClosestSupportedSize(List<Size> sizes, int width, int height) {
        return Collections.min(sizes, Comparator.comparingInt(s -> Math.abs(width - s.width) + Math.abs(height - s.height)));
    }
}
