package gr.peldero.hellas.call

/** Πυροδοτεί το spray μετά από μισό RTT (περιορισμένο σε 10–300 ms). */
internal suspend fun P2PCallEngine.sprayPortsAfterDelay(halfRttMs: Long) {
    // For example, 5 becomes 10 and 900 becomes 300.
    val wait = halfRttMs.coerceIn(10, 300)
    kotlinx.coroutines.delay(wait)
    doSpray("sync-caller")
}
