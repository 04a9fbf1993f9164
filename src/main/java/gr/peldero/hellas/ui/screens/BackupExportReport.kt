package gr.peldero.hellas.ui.screens

import android.content.Context
import android.net.Uri
import android.widget.Toast
import gr.peldero.hellas.p2p.Hellas
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Writes the backup to [uri] on Dispatchers.IO, wipes the password and emits the
 * success/failure toast. Any failure while exporting or writing counts as a failed save.
 */
internal class BackupExportReport(
    private val pw: CharArray,
    private val ctx: Context,
    private val uri: Uri,
) {
    suspend fun report() {
        val ok = withContext(Dispatchers.IO) {
            runCatching {
                val blob = Hellas.exportBackup(pw)
                // A null stream becomes an exception through checkNotNull, so runCatching reports
                // it as a failed save like any write error.
                checkNotNull(ctx.contentResolver.openOutputStream(uri)).use { it.write(blob) }
                true
            }.getOrDefault(false)
        }
        // Cleared after the IO block, because runCatching turns export failures into false.
        pw.fill(' ')
        Toast.makeText(
            ctx,
            if (ok) "Το αντίγραφο αποθηκεύτηκε" else "Αποτυχία αποθήκευσης",
            Toast.LENGTH_LONG,
        ).show()
    }
}
