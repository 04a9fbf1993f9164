package gr.peldero.hellas.call

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/** Fire-and-forget τερματισμός στο IO: πρώτα disconnect, μετά release·
 *  σφάλματα αγνοούνται ώστε το release να τρέχει πάντα. */
object CallCleanup {
  /**
   * SupervisorJob stops one failed shutdown from cancelling the scope for later ones.
   */
  private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

  fun shutdown(disconnect: () -> Unit, release: () -> Unit = {}) {
    scope.launch { runCatching { disconnect() }; runCatching { release() } }
  }
}
