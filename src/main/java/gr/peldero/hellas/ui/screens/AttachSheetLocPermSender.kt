/*
 * Keeps a Context and a nullable number and forwards both unchanged to sendLocation inside run.
 */
package gr.peldero.hellas.ui.screens

import android.content.Context

// AttachSheet — sends the location after the location permission request.
internal class AttachSheetLocPermSender(private val ctx: Context, private val number: String?) {
    suspend fun run() = sendLocation(ctx, number)
}
