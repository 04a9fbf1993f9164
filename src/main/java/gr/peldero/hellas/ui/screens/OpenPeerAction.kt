/*
 * Opens a conversation by passing its peer and name to onOpen.
 */
package gr.peldero.hellas.ui.screens

import gr.peldero.hellas.data.Conversation

internal class OpenPeerAction(private val onOpen: (String, String) -> Unit, private val cv: Conversation) : () -> Unit {
    override fun invoke() = onOpen(cv.peer, cv.name)
}
