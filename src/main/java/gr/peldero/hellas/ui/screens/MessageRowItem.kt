package gr.peldero.hellas.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.remember
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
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
        // The body is skipped only when the masked flags equal 0x92; otherwise the item
        // recomposes.
        if (composer.shouldExecute(changedFlags and 0x93 != 0x92, changedFlags and 0x1)) {
            if (isTraceInProgress()) {
                traceEventStart(802480018, changedFlags, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
            }
            // Items must all be ChatMsg, or this cast throws.
            val m = items[index] as ChatMsg
            composer.startReplaceGroup(-2096873044)
            androidx.compose.runtime.sourceInformation(composer,"CN(m)*267@14375L60,267@14334L454,272@14813L36:ChatListScreen.kt#w57jti")
            // Keyed on onOpen and m, so the same action instance is kept while neither changes.
            val openStarredAction = remember(onOpen, m) { OpenStarredAction(onOpen, m, showStarred) }
            Column(
                Modifier.fillMaxWidth()
                .clickable {
                    openStarredAction()
                }
                .padding(vertical = 10.dp)
            ){
                // Header line: own messages get the "Εσείς → " prefix, then the peer's name and
                // the time label.
                Text(
                    (if (m.mine) "Εσείς → " else "") + Hellas.name(m.peer) + " · " + listTimeLabel(
                        m.ts
                    ), color = colors.textSecondary, fontSize = 12.sp
                )
                // The preview is limited to three lines.
                Text(
                    previewText(m), color = colors.textPrimary, fontSize = 15.sp, maxLines = 3
                )
            }
            // A divider follows every item, the last one included.
            HorizontalDivider(color = colors.divider)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Keeps the output of the previous composition for this item.
            composer.skipToGroupEnd()
        }
    }
}
