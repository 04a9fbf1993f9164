/*
 * Encrypts an rtc signal within the device's group and sends it; OFFLINE marks the device offline
 * and may close a connecting data channel.
 */
package gr.peldero.hellas.p2p

import gr.peldero.hellas.crypto.Mls
import gr.peldero.hellas.net.SendResult
import gr.peldero.hellas.net.V3Wire

import org.json.JSONObject

/** rtc σήμα σε συσκευή: κρυπτ μέσα στη συν.ομάδα της. */
internal suspend fun Hellas.rtcSend(device: String, l4: JSONObject) {
    // If the device has no group, nothing is sent.
    val g = sessions.groupFor(device) ?: return
    val mls = Mls.enc(g.group, l4.toString())
    val r = socket.sendSig(
        device, Hpp.sigMls(g.group, mls),
        V3Wire.sigTypeForL4(l4.optString("t"))
    )
    Diag.i(
        "sendRtc dev=${device.take(8)} t=${l4.optString(
            "t"
        )} mlen=${mls.length} res=$r"
    )
    when (r) {
        // NO_DEVICE and OFFLINE are both reported against the group's peer number.
        SendResult.NO_DEVICE -> onNoDevice(g.peerNumber, device)
        SendResult.OFFLINE -> {
            markOffline(g.peerNumber, device)
            // offer δεν παραδόθηκε: κλείσε το data κανάλι που ακόμη συνδέεται
            // με το ίδιο cid.
            if (l4.optString("t") == "rtc.offer" &&
                l4.optString("purpose") == "data"
            ) {
                // The channel is closed only if it is still CONNECTING with the same cid as the
                // undelivered offer, and no bye is sent.
                channels[device]?.let { ch ->
                    if (ch.state == HppChannel.State.CONNECTING && ch.cid == l4.optString(
                            "cid"
                        )
                    ) ch.close(sendBye = false)
                }
            }
        }
        else -> {}
    }
}
