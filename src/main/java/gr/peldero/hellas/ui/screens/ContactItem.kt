/*
 * Holds one contact's number, display name and online flag.
 */
package gr.peldero.hellas.ui.screens

internal data class ContactItem(val number: String, val name: String, val online: Boolean)
