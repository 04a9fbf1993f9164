package gr.peldero.hellas.transport

/** Reconnect decision: reconnect now, back off, or stop. */
enum class ReconnectAction { NOW, BACKOFF, STOP }
