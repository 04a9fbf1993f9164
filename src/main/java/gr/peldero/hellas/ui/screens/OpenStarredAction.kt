/*
 * Opens a starred message's chat. The starred view is cleared before onOpen runs, and the name
 * comes from Hellas.name.
 */
package gr.peldero.hellas.ui.screens

import androidx.compose.runtime.MutableState

import gr.peldero.hellas.data.ChatMsg
import gr.peldero.hellas.p2p.Hellas

internal class OpenStarredAction(private val onOpen: (String, String) -> Unit, private val msg: ChatMsg, private val showStarred: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showStarred.value = false
        onOpen(msg.peer, Hellas.name(msg.peer))
    }
}
