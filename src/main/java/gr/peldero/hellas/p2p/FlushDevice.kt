package gr.peldero.hellas.p2p

import gr.peldero.hellas.crypto.Mls
import gr.peldero.hellas.crypto.MlsException
import gr.peldero.hellas.data.MsgState
import gr.peldero.hellas.data.Outbox
import gr.peldero.hellas.transport.Chunking

/**
 * Sezioin mia sygkekrimeni syski sphi outbox-entries. Oloi plaisiwnontai:
 *  - 1h apostoli grap (permanent failure) — orio 262144 bytes.
 *  - 1h enkryptosis apotyxia — bump attempt.
 *  - H apostoli epestrephe false — break.
 */
internal suspend fun flushDevice(device: String, due: List<Outbox.Entry>, g: Sessions.Group, ch: HppChannel, flushToken: Long) {
        try {
            // budget: mexri 8 Msg inflight gia `device`
            val inflightNow = Hellas.inflightMids(device, System.currentTimeMillis())
            // Negative when more than 8 are already inflight, so the loop sends nothing. E.g. 3
            // inflight gives a budget of 5.
            val budget = 8 - inflightNow.size
            var sentNow = 0
            var persisted = false
            for (entry in due) {
                if (sentNow >= budget) break
                if (entry.mid in inflightNow) continue  // idi inflight
                val innerPt = Hellas.resolveL4(entry.l4)
                if (innerPt == null) { Hellas.outbox.ack(device, entry.mid); continue }  // dead → ack
                val inner = try { Mls.enc(g.group, innerPt) } catch (e: MlsException) {
                    Diag.i("flush ENC FAIL code=${e.code} dev=${device.take(8)}")
                    // An encryption failure records the attempt and skips only this entry; the
                    // loop goes on with the next one.
                    Hellas.outbox.attempted(device, entry.mid, System.currentTimeMillis()); continue
                }
                val cid = Hpp.uuid7()
                val mls = Hpp.mls(cid, g.group, inner)
                // The limit counts UTF-8 bytes of the whole frame, not characters; oversized
                // entries are acked and never sent.
                if (mls.toByteArray(Charsets.UTF_8).size > Chunking.MAX_TOTAL) {
                    // megalo frame → FAILED
                    if (Hellas.store.setState(entry.mid, MsgState.FAILED)) persisted = true
                    Hellas.outbox.ack(device, entry.mid)
                    continue
                }
                val ok = ch.send(mls)
                if (ok) {
                    // Keyed by the frame's cid, not by the entry mid.
                    Hellas.inflight[cid] = Hellas.InFlight(device, entry.mid, System.currentTimeMillis())
                    Hellas.sessions.countMessage(device); sentNow++
                }
                // Recorded whether or not the send succeeded; on false the loop stops and later
                // entries stay untried.
                Hellas.outbox.attempted(device, entry.mid, System.currentTimeMillis())
                if (!ok) break
            }
            Diag.i("flush TX dev=" + device.take(8) + " sent=" + sentNow + " due=" + due.size + " inflight=" + inflightNow.size)
            if (sentNow > 0) Hellas.scheduleAckCheck(device)
            if (persisted) { Hellas.persistStore(); Hellas.publish() }  // neo FAILED state
            Hellas.persistOutbox()
            Hellas.maybeRotate(device)
        } finally {
            // Katharizei mono ton marker poy egrapse (token) — mi clobber token neou flush.
            Hellas.flushing.remove(device, flushToken)
        }
}
