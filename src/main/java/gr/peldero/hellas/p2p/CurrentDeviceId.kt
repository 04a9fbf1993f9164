package gr.peldero.hellas.p2p

/** device_id tis sygkekrimenis syskeyis — apo to session i apo to apothikeymeno. */
internal suspend fun currentDeviceId(): String? = Hellas.api.session?.deviceId ?: Hellas.api.storedDeviceId
