package gr.peldero.hellas.net

/** The ICE candidate type embedded in a candidate line: the token after
 *  `typ` (`host`, `srflx`, `prflx`, `relay`). Empty when absent. */
fun candidateTypeOf(candidate: String?): String {
    if (candidate.isNullOrBlank()) return ""
    // Only these four types match. "... typ srflx raddr ..." gives "srflx", and any other token
    // gives "".
    return Regex("""typ\s+(host|srflx|prflx|relay)""").find(candidate)?.groupValues?.get(1).orEmpty()
}

/** Worst tier among candidate types: relay beats srflx beats host.
 *  Empty when no type is given. */
fun worstCandidateType(vararg types: String): String {
    val ts = types.filter { it.isNotBlank() }
    if (ts.isEmpty()) return ""
    return when {
        ts.any { it == "relay" } -> "relay"
        // prflx is reported as "srflx". ("host", "prflx", "") gives "srflx".
        ts.any { it == "srflx" || it == "prflx" } -> "srflx"
        else -> "host"
    }
}
