package gr.peldero.hellas.call

import livekit.org.webrtc.VideoFrame
import livekit.org.webrtc.VideoSink

/** Counts frames passed on to [target] and reports count and size about once a second. */
internal class CountingSink(
    private val target: VideoSink,
    private val onCount: (Long, Int, Int) -> Unit,
) : VideoSink {
    @Volatile private var frames = 0L
    @Volatile private var w = 0
    @Volatile private var h = 0
    @Volatile private var lastReport = 0L
    override fun onFrame(frame: VideoFrame) {
        frames++
        runCatching { w = frame.rotatedWidth; h = frame.rotatedHeight }
        val now = System.currentTimeMillis()
        // The first frame reports at once because lastReport starts at 0; frames is a running
        // total, not a rate.
        if (now - lastReport > 1000) { lastReport = now; onCount(frames, w, h) }
        target.onFrame(frame)
    }
}
