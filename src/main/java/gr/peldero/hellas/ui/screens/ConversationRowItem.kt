package gr.peldero.hellas.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.remember
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import gr.peldero.hellas.data.Conversation

class ConversationRowItem(
    private val items: List<Any?>,
    private val onOpen: (String, String) -> Unit,
    private val serverOnline: State<Map<String, Boolean>>,
    private val presence: State<Map<String, List<String>>>,
    private val typingMap: State<Map<String, Long>>,
    private val menuFor: MutableState<Conversation?>,
) : (LazyItemScope, Int, androidx.compose.runtime.Composer, Int) -> Unit {
    override fun invoke(
        scope: LazyItemScope, index: Int, composer: androidx.compose.runtime.Composer, changedFlags: Int
    ) {
        var changedFlags = changedFlags
        androidx.compose.runtime.sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        // Bits 0x6 track scope: if the caller left them unset, compare now (0x4 changed, 0x2
        // same).
        if (changedFlags and 0x6 == 0) {
            changedFlags = changedFlags or if (composer.changed(scope)) 0x4 else 0x2
        }
        // Bits 0x30 track index the same way (0x20 changed, 0x10 same).
        if (changedFlags and 0x30 == 0) {
            changedFlags = changedFlags or if (composer.changed(index)) 0x20 else 0x10
        }
        // The body is skipped only when the masked flags equal 0x92; otherwise the row recomposes.
        if (composer.shouldExecute(changedFlags and 0x93 != 0x92, changedFlags and 0x1)) {
            if (isTraceInProgress()) {
                traceEventStart(802480018, changedFlags, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
            }
            // Items must all be Conversation, or this cast throws.
            val cv = items[index] as Conversation
            composer.startReplaceGroup(-239528837)
            androidx.compose.runtime.sourceInformation(composer,"CN(cv)*195@10054L28,196@10122L16,191@9772L389:ChatListScreen.kt#w57jti")
            // Online when the server reports it or any presence entry exists for the peer.
            val online = serverOnline.value[cv.peer] == true || presence.value[cv.peer].orEmpty().isNotEmpty()
            val isTyping = typingMap.value[cv.peer] ?: 0L > System.currentTimeMillis()
            // Keyed on onOpen and cv, so the same action instance is kept while neither changes.
            val openAction = remember(onOpen, cv) { OpenPeerAction(onOpen, cv) }
            val menuAction = remember(cv) { SetMenuForAction(cv, menuFor) }
            ConversationRow(cv, online, isTyping, openAction, menuAction)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Keeps the output of the previous composition for this row.
            composer.skipToGroupEnd()
        }
    }
}
