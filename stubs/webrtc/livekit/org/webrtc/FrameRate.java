// Stand-in for the WebRTC engine (stubs/webrtc): counts events over the last second (frames per second in the stats).
package livekit.org.webrtc;

import java.util.ArrayDeque;

final class FrameRate {
    private final ArrayDeque<Long> times = new ArrayDeque<>();

    synchronized void tick() {
        times.add(System.currentTimeMillis());
        perSecond();
    }

    synchronized int perSecond() {
        long since = System.currentTimeMillis() - 1000;
        while (!times.isEmpty() && times.peek() < since) times.poll();
        return times.size();
    }
}
