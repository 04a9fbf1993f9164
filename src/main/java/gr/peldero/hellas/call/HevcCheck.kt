package gr.peldero.hellas.call

/** H.265 (HEVC) στο MediaCodec του κινητού: υπάρχει κωδικοποιητής/αποκωδικοποιητής υλικού και φτάνει τα 1080p; */
object HevcCheck {
    private const val MIME = "video/hevc"
    val hwEncode: Boolean by lazy { hwCodecs(MIME, encoder = true).isNotEmpty() }
    val hwDecode: Boolean by lazy { hwCodecs(MIME, encoder = false).isNotEmpty() }
    val canEncode1080: Boolean by lazy { hwCodecs(MIME, encoder = true).any { it.does1080(MIME) } }

    fun summary(): String = "H.265 enc=$hwEncode dec=$hwDecode 1080p=$canEncode1080"
}
