package gr.peldero.hellas.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads the picked backup file on Dispatchers.IO. A failed read leaves [pendingImport] null;
 * otherwise the password prompt for the import is requested.
 */
internal class BackupImportLoader(
    private val ctx: Context,
    private val uri: Uri,
    private val pendingImport: MutableState<ByteArray?>,
    private val pwFor: MutableState<String?>,
) {
    suspend fun load() {
        val bytes = withContext(Dispatchers.IO) {
            // A null stream throws via !!, so runCatching maps it to null just like a read error.
            runCatching { ctx.contentResolver.openInputStream(uri)!!.use { it.readBytes() } }.getOrNull()
        }
        pendingImport.value = bytes
        // A failed read leaves the prompt unrequested.
        if (pendingImport.value != null) pwFor.value = "import"  // ask for the password
    }
}
