package gr.peldero.hellas.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
private fun LazyItemScope.ContactListItem(
    items: List<ContactItem>,
    index: Int,
    onOpen: (String, String) -> Unit,
    onCall: (String, Boolean) -> Unit
) {
    val item = items[index]
    val open = remember(onOpen, item) { { onOpen(item.number, item.name) } }
    val call = remember(onCall, item) { { hidden: Boolean -> onCall(item.number, hidden) } }
    ContactRow(item, open, call)
}
