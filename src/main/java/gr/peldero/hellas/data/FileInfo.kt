package gr.peldero.hellas.data

/** File attachment on a message. */
data class FileInfo(
    val name: String,
    val size: Long,
    val mime: String,
    val sha256: String,
    val chunks: Int,
    val ok: Boolean? = null, // null = unverified
    val vm: Boolean = false, // voice message
    val dur: Int = 0,        // duration
    val heard: Boolean = false, // voice: has been played
) {
    /**
     * Prefix match on the MIME type, so "image/png" and "image/jpeg" both count.
     */
    val isImage: Boolean get() = mime.startsWith("image/")
    val isAudio: Boolean get() = mime.startsWith("audio/")
}
