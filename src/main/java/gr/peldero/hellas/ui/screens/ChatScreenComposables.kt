package gr.peldero.hellas.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Call
import androidx.compose.material.icons.rounded.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Suppress("ktlint:standard:property-naming")
internal val okButton: @Composable RowScope.() -> Unit = { Text("OK") }

@Suppress("ktlint:standard:property-naming")
internal val saveButton: @Composable RowScope.() -> Unit = { Text("Αποθήκευση") }

@Suppress("ktlint:standard:property-naming")
internal val cancelButton: @Composable RowScope.() -> Unit = { Text("Άκυρο") }

@Suppress("ktlint:standard:property-naming")
internal val nameLabel: @Composable () -> Unit = { Text("Όνομα επαφής") }

/**
 * Renders the same Greek "Cancel" text as cancelButton and cancelForwardButton, but is a separate
 * value.
 */
@Suppress("ktlint:standard:property-naming")
internal val cancelAction: @Composable RowScope.() -> Unit = { Text("Άκυρο") }

@Suppress("ktlint:standard:property-naming")
internal val deleteForAllQuestion: @Composable () -> Unit = { Text("Διαγραφή για όλους;") }

@Suppress("ktlint:standard:property-naming")
internal val deleteForAllMessage: @Composable () -> Unit =
    { Text("Το μήνυμα θα σβηστεί και από τη συσκευή του παραλήπτη μόλις συνδεθεί.") }

@Suppress("ktlint:standard:property-naming")
internal val forwardTo: @Composable () -> Unit = { Text("Προώθηση σε…") }

@Suppress("ktlint:standard:property-naming")
internal val cancelForwardButton: @Composable RowScope.() -> Unit = { Text("Άκυρο") }

@Suppress("ktlint:standard:property-naming")
internal val voiceCallLabel: @Composable () -> Unit = { Text("Φωνητική κλήση") }

/**
 * A null contentDescription makes accessibility services skip the icon, so a neighbouring label
 * has to carry its meaning.
 */
@Suppress("ktlint:standard:property-naming")
internal val callIcon: @Composable () -> Unit = { Icon(Icons.Rounded.Call, null) }

@Suppress("ktlint:standard:property-naming")
internal val videoCallLabel: @Composable () -> Unit = { Text("Βιντεοκλήση") }

@Suppress("ktlint:standard:property-naming")
internal val videocamIcon: @Composable () -> Unit = { Icon(Icons.Rounded.Videocam, null) }
