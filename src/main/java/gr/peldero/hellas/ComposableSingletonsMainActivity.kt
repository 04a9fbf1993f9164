/*
 * Holds prebuilt composable lambdas for an OK dialog button; pressing that button clears
 * AppUpdater.whatsNew by setting it to null.
 */
package gr.peldero.hellas

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

internal object ComposableSingletonsMainActivity {
  /**
   * Reused as the content slot of the whatsNewConfirm button.
   */
  val okLabel: @Composable RowScope.() -> Unit = {
      Text("OK")
  }

  // κουμπί «OK» που μηδενίζει το AppUpdater.whatsNew
  val whatsNewConfirm: @Composable () -> Unit = {
      TextButton({ AppUpdater.whatsNew.value = null }, content = okLabel)
  }
}
