/*
 * Holds fixed Greek text lambdas for the privacy screens. Each is built once at load, so
 * recomposition reuses the same instances.
 */
package gr.peldero.hellas.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The RowScope receiver fits row-based slots, such as a Material3 Button's content.
 */
internal val lockUnlockLabel: @Composable RowScope.() -> Unit = { Text("Ξεκλείδωμα") }
internal val timerCloseLabel: @Composable RowScope.() -> Unit = { Text("Κλείσιμο") }
/**
 * Lambdas without a receiver, like this one, fit plain slots such as a dialog title or a text
 * field label.
 */
internal val timerTitle: @Composable () -> Unit = { Text("⏱ Μηνύματα που εξαφανίζονται") }
internal val statusFieldLabel: @Composable () -> Unit = { Text("Κατάσταση (π.χ. Στη δουλειά)") }
internal val saveStatusLabel: @Composable RowScope.() -> Unit = { Text("Αποθήκευση κατάστασης") }
internal val backupExportLabel: @Composable RowScope.() -> Unit = { Text("Εξαγωγή…") }
internal val backupRestoreLabel: @Composable RowScope.() -> Unit = { Text("Επαναφορά…") }
internal val backupContinueLabel: @Composable RowScope.() -> Unit = { Text("Συνέχεια") }
internal val backupCancelLabel: @Composable RowScope.() -> Unit = { Text("Άκυρο") }
internal val backupPasswordLabel: @Composable () -> Unit = { Text("Κωδικός") }
internal val backupRepeatLabel: @Composable () -> Unit = { Text("Επανάληψη") }
