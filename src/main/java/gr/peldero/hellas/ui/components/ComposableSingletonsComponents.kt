/*
 * Holds one shared composable lambda, created once as an object field, for the Greek cancel label.
 */
package gr.peldero.hellas.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsComponents {
  /** "Cancel" label content for a TextButton. */
  @JvmField
  val cancelLabel: @Composable RowScope.() -> Unit = {
    Text("Άκυρο")
  }
}
