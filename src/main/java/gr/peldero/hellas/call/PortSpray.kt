package gr.peldero.hellas.call

/**
 * Port spraying for ICE candidates: from one measured IPv4 srflx candidate line, synthesize
 * sibling lines that differ only in the port, covering the aligned block of ports around it.
 *
 * This object is the pure half: which candidate lines are worth spraying and how to
 * synthesize the siblings from one measured line.
 */
object PortSpray {
    /** The spray window — aligned to its size so one measured port maps the whole aligned block. */
    const val BLOCK = 64

    private val WHITESPACE = Regex("\\s+")

    /** The candidate-attribute fields of an SDP line, tolerant of a leading `a=`. */
    private fun fields(sdp: String): List<String> =
        sdp.removePrefix("a=").trim().split(WHITESPACE)

    /**
     * Whether [sdp] is a candidate line worth spraying: a parseable IPv4 **srflx** UDP candidate
     * ("candidate:… udp … <port> typ srflx …") with a port in 1024..65535. Everything else —
     * host, relay, TCP, IPv6, hostnames — is not eligible.
     */
    fun eligible(sdp: String): Boolean {
        val f = fields(sdp)
        // Expected fields: 0 "candidate:<foundation>", 1 component, 2 transport, 3 priority, 4
        // address, 5 port, 6 "typ", 7 type. The size check guards every index used below.
        if (f.size < 8 || !f[0].startsWith("candidate:")) return false
        val port = f[5].toIntOrNull() ?: return false
        // An address counts as IPv4 when it has no ':' and exactly three '.'.
        val isIpv4 = !f[4].contains(':') && f[4].count { it == '.' } == 3
        return f[2].equals("udp", ignoreCase = true) &&
            isIpv4 &&
            f[6] == "typ" && f[7] == "srflx" &&
            port in 1024..65535
    }

    /**
     * The spray set for one measured srflx candidate line: the siblings at every OTHER port in
     * the [block]-aligned range containing the measured port, skipping ports outside
     * 1024..65535. Each sibling is the same candidate line with only the port field rewritten,
     * fields joined by single spaces.
     *
     * Returns an empty list for ineligible lines.
     */
    fun synthesize(sdp: String, block: Int = BLOCK): List<String> {
        if (!eligible(sdp)) return emptyList()
        val f = fields(sdp).toMutableList()
        val port = f[5].toInt()
        // block must be non-zero, or this throws. Example with 64: port 50013 → 50013 % 64 = 29 →
        // lo 49984, giving 49984..50047 and 63 siblings.
        val lo = port - port % block
        val out = ArrayList<String>(block)
        for (p in lo until lo + block) {
            // With the default 64, the aligned block never leaves 1024..65535, because 1024 and
            // 65536 are multiples of 64. The range check only drops ports for other block sizes.
            if (p == port || p !in 1024..65535) continue
            f[5] = p.toString()
            // Output has no "a=" prefix and single spaces, whatever the input had.
            out += f.joinToString(" ")
        }
        return out
    }
}
