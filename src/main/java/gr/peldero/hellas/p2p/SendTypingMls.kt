/*
 * Encrypts the body for the group and sends it under a fresh id; any thrown failure returns inside
 * the Result.
 */
package gr.peldero.hellas.p2p

import gr.peldero.hellas.crypto.Mls

internal suspend fun sendTypingMls(channel: HppChannel, g: Sessions.Group, body: String) =
    runCatching {
        val id = Hpp.uuid7()
        val ct = Mls.enc(g.group, body)
        channel.send(Hpp.mls(id, g.group, ct))
    }
