package gr.peldero.hellas.ui.screens

// ── Πληκτρολόγιο κλήσης ───────────────────────────────────────────────────────
private data class DialKey(val digit: String, val letters: String = "")
