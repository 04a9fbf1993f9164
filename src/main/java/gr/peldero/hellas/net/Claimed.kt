package gr.peldero.hellas.net

/** Result of claiming a user's key; [keyPackage] may be null. */
data class Claimed(val deviceId: String, val credentialPub: String, val keyPackage: String?)
