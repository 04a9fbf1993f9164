package gr.peldero.hellas.ui.screens

/**
 * File-private; equality and hashCode compare all four fields, including joined.
 */
private data class Member(
    val number: String,
    val name: String,
    val username: String,
    val joined: Boolean
)
