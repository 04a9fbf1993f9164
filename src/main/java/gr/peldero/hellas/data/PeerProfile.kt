package gr.peldero.hellas.data

/** Το προφίλ (status + avatar) ενός παραλήπτη· `ver` η εκδοχή του. */
data class PeerProfile(val status: String, val avatar: String?, val ver: Long)
