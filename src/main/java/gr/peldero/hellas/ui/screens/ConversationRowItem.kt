package gr.peldero.hellas.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import gr.peldero.hellas.data.Conversation

class ConversationRowItem(
    private val items: List<Any?>,
    private val onOpen: (String, String) -> Unit,
    private val serverOnline: State<Map<String, Boolean>>,
    private val presence: State<Map<String, List<String>>>,
    private val typingMap: State<Map<String, Long>>,
    private val menuFor: MutableState<Conversation?>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    // Content of one row: the conversation at index, with its online and typing state.
    private val content: @Composable LazyItemScope.(Int) -> Unit = { index ->
        // Items must all be Conversation, or this cast throws.
        val cv = items[index] as Conversation
        // Online when the server reports it or any presence entry exists for the peer.
        val online = serverOnline.value[cv.peer] == true || presence.value[cv.peer].orEmpty().isNotEmpty()
        val isTyping = (typingMap.value[cv.peer] ?: 0L) > System.currentTimeMillis()
        // Keyed on onOpen and cv, so the same action instance is kept while neither changes.
        val openAction = remember(onOpen, cv) { OpenPeerAction(onOpen, cv) }
        val menuAction = remember(cv) { SetMenuForAction(cv, menuFor) }
        ConversationRow(cv, online, isTyping, openAction, menuAction)
    }

    /**
     * The compiled lambda is a ComposableLambda; a Kotlin cast to Function4 would fail, since
     * Kotlin takes the first FunctionN it implements (Function2) as its arity.
     */
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changedFlags: Int) {
        (content as ComposableLambda).invoke(scope, index, composer, changedFlags)
    }
}
