package gr.peldero.hellas.p2p

import gr.peldero.hellas.call.CallLink
import gr.peldero.hellas.net.Turn
import kotlinx.coroutines.flow.Flow
import org.json.JSONObject

/**
 * The production [CallLink]: a thin adapter over [Hellas] transport for one call.
 */
class HellasCallLink(
    override val cid: String,
    slot: Hellas.CallSlot,
    private val device: String,
) : CallLink {

    /**
     * Incoming signals come straight from the slot's flow, with no filtering added here.
     */
    override val signals: Flow<JSONObject> = slot.flow

    /**
     * Signals always go to the device fixed at construction.
     */
    override fun send(signal: JSONObject) { Hellas.sendRtc(device, signal) }

    /**
     * TURN relay creds: recently fetched ones if still fresh, else the result of an in-flight
     * `turnJob`, else a fresh fetch. Returns null when none can be had.
     */
    override suspend fun turn(): Turn? {
        Hellas.api.turnRecent(480_000L)?.let { return it }                // still fresh
        // A failed or cancelled in-flight fetch yields null and falls through to a fresh fetch.
        Hellas.turnJob?.takeIf { it.isActive }                            // a fetch in flight — wait for it
            ?.runCatching { await() }?.getOrNull()
            ?.let { return it }
        // A failed fetch returns null rather than throwing, so the call may proceed without relay.
        return runCatching { Hellas.api.turn() }.getOrNull()              // else fetch fresh
    }
}
