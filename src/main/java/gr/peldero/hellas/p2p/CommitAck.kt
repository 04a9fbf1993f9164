package gr.peldero.hellas.p2p

import gr.peldero.hellas.net.AckResult

/** Αναμονή του ack(id) του commit.
 *  Επιτυχία→commitDelivered, αποτυχία→rekey. */
internal suspend fun Hellas.awaitCommitAck(id: String, device: String) {
    // Only OK and FAIL change session state; TIMEOUT changes nothing, so the commit stays pending.
    when (socket.awaitAckResult(id)) {
        AckResult.OK -> {
            Diag.i("commit ack OK dev=${device.take(8)}")
            sessions.commitDelivered(device)
        }
        AckResult.FAIL -> {
            Diag.i("commit ack FAIL -> rekey dev=${device.take(8)}")
            onCommitRejected(device)
        }
        // timeout: χωρίς επιβεβαίωση, το commit μένει pending
        AckResult.TIMEOUT -> Diag.i("commit ack TIMEOUT dev=${device.take(8)} (μένει pending)")
    }
}
