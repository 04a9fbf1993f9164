/*
 * When invoked, stores this conversation in the shared menuFor state, replacing any previous
 * value.
 */
package gr.peldero.hellas.ui.screens

import androidx.compose.runtime.MutableState

import gr.peldero.hellas.data.Conversation

internal class SetMenuForAction(private val cv: Conversation, private val menuFor: MutableState<Conversation?>) : () -> Unit {
    override fun invoke() {
        menuFor.value = cv
    }
}
