package gr.peldero.hellas.p2p

/** Outbox ΠΡΩΤΑ, μετά route. Αν υπάρχει preview και χωρά στο payload,
 *  ενσωματώνεται στο ΙΔΙΟ Hpp μήνυμα και ενημερώνεται η τοπική bubble·
 *  αν υπερχειλίζει, στέλνεται το αρχικό μήνυμα χωρίς preview. */
internal suspend fun Hellas.sendText(
    number: String,
    mid: String,
    text: String,
    reply: String?,
    ts: Long,
    l4: String,
    contentUrl: String?,
) {
    // Runs on Hellas.scope (IO), so the blocking fetch stays off the main thread.
    val lp = contentUrl?.let { LinkPreview.fetch(it) }
    val l4Final = if (lp != null) {
        val embedded = Hpp.text(mid, text, reply, ts, lp).toString()
        // The limit is 49,152 bytes (48 KiB) of UTF-8, not characters.
        if (embedded.toByteArray().size <= Hpp.MAX_PLAINTEXT) {
            // The local bubble gets the preview only when it is actually sent.
            if (store.update(number, mid) { it.copy(preview = lp) }) changed()
            embedded
        } else l4 // υπερχειλίζει ⇒ όχι preview
    } else l4
    outbox.enqueue(
        mid = mid,
        peer = number,
        devices = listOf("*"),
        l4 = l4Final,
        now = System.currentTimeMillis(),
    )
    // Persisted before routing; with no session the message simply waits in the outbox.
    persistOutbox()
    api.session?.let { sendTextRoute(number, it) }
}
