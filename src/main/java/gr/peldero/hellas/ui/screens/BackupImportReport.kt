package gr.peldero.hellas.ui.screens

import android.content.Context
import android.widget.Toast
import gr.peldero.hellas.p2p.Hellas
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Imports [data] on Dispatchers.IO, wipes the password and emits the import result toast.
 * A null count (no data, or a failed import) shows the wrong password/file message.
 */
internal class BackupImportReport(
    private val chars: CharArray,
    private val ctx: Context,
    private val data: ByteArray?,
) {
    suspend fun report() {
        val added = withContext(Dispatchers.IO) {
            // With no data the import is skipped, so added stays null and the wrong password/file
            // message shows.
            data?.let { Hellas.importBackup(it, chars) }
        }
        // Cleared only after the import has finished using the password.
        chars.fill(' ')
        Toast.makeText(
            ctx,
            if (added == null) "Λάθος κωδικός ή αρχείο" else "Επαναφέρθηκαν $added μηνύματα",
            Toast.LENGTH_LONG,
        ).show()
    }
}
