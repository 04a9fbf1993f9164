/*
 * Deletes a captured photo later. Cancelling the coroutine during the delay keeps the file, and a
 * failed delete is ignored.
 */
package gr.peldero.hellas.ui.screens

import java.io.File

import kotlinx.coroutines.delay

// AttachSheet.kt — takePhoto closure.
internal class AttachSheetShotCleaner(private val shot: File) {
    suspend fun run() {
        // Delete the captured photo file after 30 seconds.
        delay(30_000)
        shot.delete()
    }
}
