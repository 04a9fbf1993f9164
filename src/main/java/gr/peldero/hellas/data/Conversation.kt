package gr.peldero.hellas.data

/** Preview row for the conversation list (last message or nothing). */
data class Conversation(
    val peer: String,
    val name: String,
    val last: ChatMsg?,
    val unread: Int,
    val pinned: Boolean = false,
    val muted: Boolean = false,
    val draft: String = "",
)
