/*
 * Renders the starred message at a given index of items as a clickable row in a lazy list. The
 * content lambda casts that item to ChatMsg and remembers an OpenStarredAction for it. It then
 * lays out a header line and a preview, followed by a divider. invoke hands the lazy-list call
 * straight to that lambda through ComposableLambda. Tapping the row runs the action, which clears
 * showStarred and then opens the peer.
 */
package gr.peldero.hellas.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import gr.peldero.hellas.data.ChatMsg
import gr.peldero.hellas.p2p.Hellas
import gr.peldero.hellas.ui.theme.HellasColors

class MessageRowItem(
    private val items: List<Any?>,
    private val onOpen: (String, String) -> Unit,
    private val colors: HellasColors,
    private val showStarred: MutableState<Boolean>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    // Content of one starred message: who and when, then the preview.
    private val content: @Composable LazyItemScope.(Int) -> Unit = { index ->
        val m = items[index] as ChatMsg
        val openStarredAction = remember(onOpen, m) { OpenStarredAction(onOpen, m, showStarred) }
        Column(
            Modifier.fillMaxWidth()
            .clickable {
                // The action is remembered with onOpen and the message as keys, so a row gets a
                // new instance only when one of them changes.
                openStarredAction()
            }
            .padding(vertical = 10.dp)
        ){
            // Header: the Εσείς → prefix appears only when mine is true, then the peer's name, a
            // middle dot and the time label from ts.
            Text(
                (if (m.mine) "Εσείς → " else "") + Hellas.name(m.peer) + " · " + listTimeLabel(
                    m.ts
                ), color = colors.textSecondary, fontSize = 12.sp
            )
            // Long message previews are cut at three lines.
            Text(
                previewText(m), color = colors.textPrimary, fontSize = 15.sp, maxLines = 3
            )
        }
        HorizontalDivider(color = colors.divider)
    }

    /**
     * The compiled lambda is a ComposableLambda; a Kotlin cast to Function4 would fail, since
     * Kotlin takes the first FunctionN it implements (Function2) as its arity.
     */
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changedFlags: Int) {
        (content as ComposableLambda).invoke(scope, index, composer, changedFlags)
    }
}
