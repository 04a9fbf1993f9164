package gr.peldero.hellas.call

/** Ποιοι τοπικοί υποψήφιοι ICE στέλνονται στον απομακρυσμένο. */
object IcePolicy {
    /** Every candidate but an IPv6 link-local one (fe80::/10), which no other device can reach. */
    fun allowLocal(candidateSdp: String): Boolean {
        val f = candidateSdp.removePrefix("a=").trim().split(Regex("\\s+"))
        // Field 4 is the address ("candidate:<foundation> <component> <transport> <priority> <address> …").
        val addr = f.getOrNull(4)?.lowercase() ?: return false
        return !Regex("^fe[89ab][0-9a-f]:").containsMatchIn(addr)
    }
}
