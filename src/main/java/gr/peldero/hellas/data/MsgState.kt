package gr.peldero.hellas.data

/** Per-message transport state. */
enum class MsgState { QUEUED, SENT, READ, FAILED, RECEIVED }
