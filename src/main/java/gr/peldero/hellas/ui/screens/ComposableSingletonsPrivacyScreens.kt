package gr.peldero.hellas.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Top-level vals let every recomposition reuse one lambda instance rather than allocating a new
 * one.
 */
internal val rowButtonContent1: @Composable RowScope.() -> Unit = { Text("Ξεκλείδωμα") }
internal val rowTextButtonContent1: @Composable RowScope.() -> Unit = { Text("Κλείσιμο") }
/**
 * Without a RowScope receiver, these fit plain composable slots rather than Row-scoped button
 * content.
 */
internal val textContent1: @Composable () -> Unit = { Text("⏱ Μηνύματα που εξαφανίζονται") }
internal val textContent2: @Composable () -> Unit = { Text("Κατάσταση (π.χ. Στη δουλειά)") }
internal val rowTextButtonContent2: @Composable RowScope.() -> Unit = { Text("Αποθήκευση κατάστασης") }
internal val rowTextButtonContent3: @Composable RowScope.() -> Unit = { Text("Εξαγωγή…") }
internal val rowTextButtonContent4: @Composable RowScope.() -> Unit = { Text("Επαναφορά…") }
internal val rowTextButtonContent5: @Composable RowScope.() -> Unit = { Text("Συνέχεια") }
internal val rowTextButtonContent6: @Composable RowScope.() -> Unit = { Text("Άκυρο") }
internal val textContent3: @Composable () -> Unit = { Text("Κωδικός") }
internal val textContent4: @Composable () -> Unit = { Text("Επανάληψη") }
