package gr.peldero.hellas.data

/**
 * Η πολιτική διατήρησης: μια χρονοσφραγίδα λήγει όταν είναι παλαιότερη από
 * `WINDOW_MS` πριν από το `now`.
 *
 * Καθαρή και χωρίς ρολόι (το `now` περνιέται ρητά).
 */
object Retention {
    /** Δύο ημέρες: 2 × 24 ώρες. */
    const val WINDOW_MS: Long = 2L * 24 * 60 * 60 * 1000

    /** Αληθές τότε και μόνο τότε που η χρονοσφραγίδα, στο `nowMillis`, έχει
     *  ξεπεράσει το παράθυρο διατήρησης. */
    fun isExpired(tsMillis: Long, nowMillis: Long): Boolean =
        tsMillis < nowMillis - WINDOW_MS

    /** Πόσες από αυτές τις χρονοσφραγίδες έχουν λήξει στο `nowMillis`. */
    fun expiredCount(timestamps: List<Long>, nowMillis: Long): Int {
        if (timestamps.isEmpty()) return 0
        var n = 0
        for (ts in timestamps) {
            // Strict comparison: a timestamp exactly on the watermark is not expired. With a
            // 172,800,000 ms window and now 200,000,000, 27,200,000 stays and 27,199,999 counts.
            if (isExpired(ts, nowMillis)) n++
        }
        return n
    }

    /** Μηδέν αν το `lastOnlineMillis` δεν είναι πριν από το `nowMillis`·
     *  αλλιώς πόσα από τα αποθηκευμένα έχουν λήξει. */
    fun pendingAfterOffline(
        lastOnlineMillis: Long, nowMillis: Long,
        stored: List<Long>
    ): Int {
        // Equal times also give zero, as does a last-online time later than now.
        if (lastOnlineMillis >= nowMillis) return 0
        return expiredCount(stored, nowMillis)
    }

    /** Το ίδιο κατώφλι για το ιστορικό κλήσεων. */
    fun isCallHistoryExpired(startedAtMillis: Long, nowMillis: Long): Boolean =
        isExpired(startedAtMillis, nowMillis)

    /** Το κατώφλι: ό,τι είναι παλαιότερο έχει λήξει. */
    fun watermark(nowMillis: Long): Long = nowMillis - WINDOW_MS
}
