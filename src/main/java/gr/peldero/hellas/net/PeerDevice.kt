/*
 * Plain record of one peer device: identity, platform, keys, online flag.
 */
package gr.peldero.hellas.net

data class PeerDevice(
    val deviceId: String,
    val platform: String,
    val credentialPub: String,
    val fingerprint: String,
    val online: Boolean,
)
