/*
 * Each event kind is an immutable data class under one sealed interface, so a `when` over WsEvent
 * can cover every case without an else branch.
 */
package gr.peldero.hellas.net

import org.json.JSONObject

sealed interface WsEvent {
    /**
     * onlinePeers defaults to an empty list, so a Ready built without it carries no peers.
     */
    data class Ready(val deviceId: String, val number: String, val onlinePeers: List<String> = emptyList()) : WsEvent
    data class Presence(val number: String, val online: Boolean, val devices: List<String>) : WsEvent
    data class Ring(val cid: String, val from: String, val fromNumber: String, val video: Boolean) : WsEvent
    /**
     * p is nullable, so consumers must handle a missing JSONObject.
     */
    data class Sig(val id: String, val from: String, val fromNumber: String, val p: JSONObject?) : WsEvent
    data class AdminCall(val toNumber: String, val video: Boolean) : WsEvent
    data class DeviceRevoked(val deviceId: String) : WsEvent
    data class PeerDeviceRevoked(val number: String, val deviceId: String) : WsEvent
    data class Push(val ok: Boolean, val kind: String) : WsEvent
    data class Closed(val code: Int) : WsEvent
}
