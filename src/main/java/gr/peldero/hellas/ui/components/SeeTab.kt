/*
 * Each tab pairs a Greek label string with a rounded Material icon, and an entry's ordinal follows
 * declaration order.
 */
package gr.peldero.hellas.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Call
import androidx.compose.material.icons.rounded.ChatBubble
import androidx.compose.material.icons.rounded.Contacts
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * The four main tabs, in display order. Chats first, Settings last.
 */
enum class SeeTab(val label: String, val icon: ImageVector) {
    /**
     * Moving an entry changes both its ordinal and its position on screen.
     */
    CHATS("Συνομιλίες", Icons.Rounded.ChatBubble),
    CALLS("Κλήσεις", Icons.Rounded.Call),
    CONTACTS("Επαφές", Icons.Rounded.Contacts),
    SETTINGS("Ρυθμίσεις", Icons.Rounded.Settings),
}
