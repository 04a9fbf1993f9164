/*
 * Reads a picked file, optionally re-encodes still images as JPEG, and passes the result to
 * Hellas.sendFile. It returns null on success or an error message on failure.
 */
package gr.peldero.hellas.ui.screens

import android.content.Context
import android.net.Uri

import gr.peldero.hellas.p2p.Hellas

// AttachSheet — reads the picked file, compresses photos and sends it; returns an error text or null.
internal class AttachSheetFileSender(private val ctx: Context, private val uri: Uri, private val photo: Boolean, private val number: String?) {
    suspend fun run(): String? {
        val read = readUri(ctx, uri) ?: return "Το αρχείο είναι πάνω από 25 MB ή δεν διαβάζεται"
        var (name, type, bytes) = read
        // GIFs and non-images skip this step, and a null from compressPhoto keeps the original
        // name, type and bytes.
        if (photo && type.startsWith("image/") && type != "image/gif") {
            compressPhoto(bytes)?.let {
                // Only the last extension is replaced, so report.v2.png becomes report.v2.jpg, and
                // a name without a dot just gains .jpg.
                name = name.substringBeforeLast('.') + ".jpg"
                type = "image/jpeg"
                bytes = it
            }
        }
        // A null result from sendFile counts as failure.
        return if (Hellas.sendFile(number, name, type, bytes) == null) "Δεν στάλθηκε" else null
    }
}
