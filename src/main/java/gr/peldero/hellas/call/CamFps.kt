package gr.peldero.hellas.call

object CamFps {
    /**
     * 25,000,000 ns is 25 ms, which is 1/40 s.
     */
    const val BRIGHT_EXPOSURE_NS = 25_000_000L
    const val LOW_FPS = 13.0

    // ο στόχος fps δεν ξεπερνά τα fps της πηγής, όταν αυτά είναι γνωστά
    fun reference(tierFps: Int, srcFps: Int) =
        if (srcFps > 0) minOf(tierFps, srcFps) else tierFps

    fun nextLowLight(lowLight: Boolean, measuredFps: Double, exposureNs: Long?): Boolean = when {
        // A rate from 0.1 to 13 fps turns low light on; 0.0, meaning no measurement, never does.
        !lowLight -> measuredFps in 0.1..LOW_FPS
        exposureNs != null && exposureNs in 1L until BRIGHT_EXPOSURE_NS -> false // under 1/40s: bright enough, leave low light
        else -> true                           // unknown (null/0) exposure never flips us out
    }

    /** Εύρος fps για χαμηλό φως: αρχή 15–20, τέλος ≤ maxWant· προτιμά το
     *  υψηλότερο τέλος και μετά τη χαμηλότερη αρχή, αλλιώς null. */
    fun lowLightRange(ranges: List<IntArray>, maxWant: Int): IntArray? =
        ranges.filter { it.size == 2 && it[0] in 15..20 && it[0] <= it[1] && it[1] <= maxWant }
            .sortedWith(compareByDescending<IntArray> { it[1] }.thenBy { it[0] })
            .firstOrNull()
}
