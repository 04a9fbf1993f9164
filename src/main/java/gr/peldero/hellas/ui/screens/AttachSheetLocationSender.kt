/*
 * Captures a Context and a nullable number for a later suspending sendLocation call.
 */
package gr.peldero.hellas.ui.screens

import android.content.Context

// AttachSheet — sends the location to the chat.
internal class AttachSheetLocationSender(private val ctx: Context, private val number: String?) {
    suspend fun run() = sendLocation(ctx, number)
}
