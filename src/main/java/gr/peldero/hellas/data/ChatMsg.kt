package gr.peldero.hellas.data

import gr.peldero.hellas.p2p.LinkPreview

/** A message as shown in the list. */
data class ChatMsg(
    val mid: String, // message id
    val peer: String, // conversation partner number
    val mine: Boolean, // sent by me
    val body: String, // message text
    val ts: Long, // timestamp
    val state: MsgState,
    val reply: String? = null, // quoted mid, if a reply
    val react: Map<String, String> = emptyMap(), // reactions
    val deleted: Boolean = false,
    val edited: Boolean = false,
    val starred: Boolean = false,
    val preview: LinkPreview? = null, // link preview
    val file: FileInfo? = null, // file attachment, if any
    val exp: Long = 0L, // disappearing timer (0 = off)
)
