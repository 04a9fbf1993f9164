/*
 * Renders one row of a chat message list, acting as the item function a lazy list calls with the
 * scope, index, composer and change flags. The row takes its message from items and compares its
 * timestamp with the previous entry in msgs to decide on a day separator. It looks up the
 * replied-to message by id in all, and hands Bubble a search query that is trimmed while searching
 * and empty otherwise. Its callbacks write to the shared MutableState holders: menuFor for the
 * more action, replyTo and editing for reply.
 */
package gr.peldero.hellas.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import gr.peldero.hellas.data.ChatMsg
import gr.peldero.hellas.ui.theme.HellasColors

/**
 * The row message comes from items at index, but the previous one comes from msgs at index - 1; at
 * index 0 getOrNull(-1) returns null, so the first row always gets a separator.
 */
class NumberChatItem(
    private val items: List<ChatMsg>,
    private val msgs: List<ChatMsg>,
    private val name: String,
    private val blocked: Boolean,
    private val number: String,
    private val c: HellasColors,
    private val all: List<ChatMsg>,
    private val searching: MutableState<Boolean>,
    private val query: MutableState<String>,
    private val menuFor: MutableState<ChatMsg?>,
    private val replyTo: MutableState<ChatMsg?>,
    private val editing: MutableState<ChatMsg?>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    // Content of one list row: a day separator when the day changes, then the message bubble.
    private val content: @Composable LazyItemScope.(Int) -> Unit = { index ->
        val m = this@NumberChatItem.items[index]
        val prevM = this@NumberChatItem.msgs.getOrNull(index - 1)
        if (prevM == null || !sameDay(prevM.ts, m.ts)) {
            Box(modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp), contentAlignment = Alignment.Center) {
                // A 999.dp corner radius exceeds half the label's height, so the background is
                // clipped to a pill with fully rounded ends.
                Text(
                    dayLabel(m.ts), color = this@NumberChatItem.c.textSecondary,
                    style = MaterialTheme.typography.labelSmall,
                    modifier = Modifier.clip(RoundedCornerShape(999.dp)).background(this@NumberChatItem.c.surfaceAlt)
                        .padding(horizontal = 10.dp, vertical = 4.dp)
                )
            }
        }
        val replyMsg = m.reply?.let { r -> this@NumberChatItem.all.firstOrNull { mm -> mm.mid == r } }
        val q = if (this@NumberChatItem.searching.value) this@NumberChatItem.query.value.trim() else ""
        val onMore: () -> Unit = remember(m) { { menuFor.value = m } }
        val onReply: () -> Unit = remember(m, blocked) {
            {
                // A blocked chat ignores reply; blocked is a remember key, so the lambda is
                // rebuilt when it flips.
                if (!blocked) {
                    // Clearing editing before setting replyTo means that starting a reply drops
                    // any edit in progress.
                    editing.value = null
                    replyTo.value = m
                }
            }
        }
        Bubble(m, replyMsg, this@NumberChatItem.name, q, onMore, onReply, remember(number, m) { { markVoiceHeard(number, m) } })
    }

    /**
     * At runtime the composable lambda is a ComposableLambda: a Kotlin cast to Function4 would check
     * its arity and fail, so it is called through that interface.
     */
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        // A compiled composable row lambda takes the composer and change flags as trailing arguments.
        (content as ComposableLambda).invoke(scope, index, composer, changed)
    }
}
