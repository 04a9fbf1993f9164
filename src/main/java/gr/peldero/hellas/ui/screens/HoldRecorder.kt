/*
 * Records microphone audio into a temporary cache file and hands back its bytes. start sets up a
 * MediaRecorder for mono AAC in MPEG-4. Only if every setup step succeeds does it store the
 * recorder, file and start time together. finish must follow: it stops and releases the recorder,
 * deletes the file, and returns bytes only for a take that is kept and long enough.
 */
package gr.peldero.hellas.ui.screens

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import java.io.File
import kotlin.io.readBytes

/** Ηχογράφηση σε προσωρινό αρχείο της cache. */
class HoldRecorder(private val ctx: Context) {
    private var rec: MediaRecorder? = null
    private var file: File? = null
    var startedAt = 0L
        private set

    /** Αν γίνεται εγγραφή αυτή τη στιγμή. */
    val active get() = rec != null

    /** Ξεκινά την εγγραφή. Επιστρέφει αν πέτυχε. */
    fun start(): Boolean {
        // A second start while recording keeps the current take and reports success.
        if (rec != null) return true
        val f = File(ctx.cacheDir, "rec-${System.nanoTime()}")
        var made: MediaRecorder? = null
        val r = runCatching {
            (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(ctx) else MediaRecorder()).apply {
                // The recorder is kept outside runCatching so that one which throws part-way
                // through setup can still be released below.
                made = this
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setAudioEncodingBitRate(32_000)
                setAudioSamplingRate(22_050)
                setAudioChannels(1)
                setMaxDuration(600_000) // όριο 10′
                setOutputFile(f.absolutePath)
                prepare()
                start()
            }
        }.getOrNull()
        if (r == null) { made?.release(); f.delete(); return false }
        rec = r; file = f; startedAt = System.currentTimeMillis()
        return true
    }

    /** Τερματίζει και επιστρέφει τα bytes αν send και διάρκεια ≥1″, αλλιώς null. */
    fun finish(send: Boolean): ByteArray? {
        val r = rec ?: return null
        val ok = runCatching { r.stop(); true }.getOrDefault(false)
        runCatching { r.release() }
        rec = null
        val f = file; file = null
        // This is measured from start, so finishing 800 ms after start yields null even when send
        // is true.
        val longEnough = System.currentTimeMillis() - startedAt >= 1_000
        val bytes = if (send && ok && longEnough)
            runCatching { f?.readBytes() }.getOrNull() else null
        f?.delete()
        // A failed or empty read also yields null.
        return bytes?.takeIf { it.isNotEmpty() }
    }
}
