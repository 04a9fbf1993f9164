package gr.peldero.hellas.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each field is one shared lambda instance, reused by every caller.
 */
internal object ComposableSingletonsComponentsKt {
  /** "Cancel" label content for a TextButton. */
  @JvmField
  val lambda1944775729: @Composable RowScope.() -> Unit = {
    Text("Άκυρο")
  }
}
