/*
 * Sends recorded bytes as a voicemail file and returns the send result, or null if anything inside
 * throws.
 */
package gr.peldero.hellas.ui.screens

import androidx.compose.runtime.MutableIntState

import gr.peldero.hellas.p2p.Hellas

internal suspend fun sendVoicemailFile(
    number: String,
    bytes: ByteArray,
    durSec: MutableIntState,
): String? = kotlin.runCatching {
    // Epoch seconds go into the filename, so a stamp of 1700000000 gives a name ending in
    // -1700000000.m4a.
    val stamp = System.currentTimeMillis() / 1000
    Hellas.sendFile(
        recipientNumber = number,
        filename = "Ηχογραφημένο-μήνυμα-%d.m4a".format(stamp),
        rawMime = "audio/mp4",
        fileData = bytes,
        isVoicemail = true,
        durationSeconds = durSec.intValue,
    )
}.getOrNull()
