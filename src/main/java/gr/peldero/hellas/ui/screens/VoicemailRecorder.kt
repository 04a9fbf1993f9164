/*
 * Records one mono AAC clip from the microphone into the no-backup directory and returns it as
 * bytes. start() fills the rec and file fields that stop() consumes and clears, so a repeated
 * start is a no-op and stop without start returns null.
 */
package gr.peldero.hellas.ui.screens

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import java.io.File

class VoicemailRecorder(private val ctx: Context) {
    private var rec: MediaRecorder? = null
    private var file: File? = null
    var startedAt = 0L
        private set

    /** Clears stale clips, then starts recording a new one. */
    fun start(): Boolean {
        // Already recording: the running clip is kept and reported as success.
        if (rec != null) return true
        val dir = File(ctx.noBackupFilesDir, "vm").apply {
            mkdirs()
            // Every earlier clip is deleted, so only the new one remains.
            listFiles()?.forEach { it.delete() }
        }
        val f = File(dir, "rec-${System.nanoTime()}.m4a")
        // Held outside runCatching so a recorder failing mid-setup can still be released.
        var made: MediaRecorder? = null
        rec = runCatching {
            @Suppress("DEPRECATION")
            (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(ctx) else MediaRecorder()).apply {
                made = this
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setAudioEncodingBitRate(32_000)
                setAudioSamplingRate(22_050)
                setAudioChannels(1)
                setMaxDuration(122_000)
                setOutputFile(f.absolutePath)
                prepare()
                start()
            }
        }.getOrElse {
            // Setup failed: the recorder is released, the partial file is removed and rec stays null.
            made?.release()
            f.delete()
            return false
        }
        file = f
        startedAt = System.currentTimeMillis()
        return true
    }

    /** Stops and returns the recorded bytes (null if empty or failed). */
    fun stop(): ByteArray? {
        val r = rec ?: return null
        // MediaRecorder.stop throws when no valid audio was captured; then ok is false and nothing
        // is read.
        val ok = runCatching { r.stop() }.isSuccess
        runCatching { r.release() }
        rec = null
        val f = file
        file = null
        val bytes = if (ok) runCatching { f?.readBytes() }.getOrNull() else null
        f?.delete()
        // An empty file also maps to null, so callers get audio or nothing.
        return bytes?.takeIf { it.isNotEmpty() }
    }
}
