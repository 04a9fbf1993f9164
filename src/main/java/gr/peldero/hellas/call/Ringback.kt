/*
 * Builds one 4-second period of PCM (a 1 s tone with fades at both ends, then 3 s of zeros) and
 * plays it from a static AudioTrack that loops forever. The synchronized start and stop share the
 * single track field, which is also what playing reports; start does nothing while a track exists,
 * and stop clears it so start can run again.
 */
package gr.peldero.hellas.call

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.util.Log
import kotlin.math.PI
import kotlin.math.sin

/**
 * The ringback tone a caller hears while a call rings: a 425 Hz tone, 1 s on and 3 s off,
 * with short fades, looped until stopped.
 */
class Ringback {
    @Synchronized
    fun start() {
        if (track != null) return
        val samples = pcm()
        var made: AudioTrack? = null
        runCatching {
            // Static mode takes the whole buffer up front, and the buffer size is in bytes, so it
            // is two per 16-bit sample.
            val t = AudioTrack.Builder()
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION_SIGNALLING)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build(),
                )
                .setAudioFormat(
                    AudioFormat.Builder()
                        .setSampleRate(RATE)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                        .build(),
                )
                .setTransferMode(AudioTrack.MODE_STATIC)
                .setBufferSizeInBytes(samples.size * 2)
                .build().also { made = it }
            t.write(samples, 0, samples.size)
            // Loop points count frames, and -1 repeats without end.
            t.setLoopPoints(0, samples.size, -1) // loop the whole period, silence included
            t.play()
            // On failure, a half-built track is released and track stays null, so a later start
            // tries again.
            t
        }.onFailure { Log.w("HellasP2P", "ringback: ${it.message}"); made?.release() }
            .getOrNull()
            ?.let { track = it }
    }

    @Synchronized
    fun stop() {
        val t = track ?: return
        // The field is cleared before teardown, so playing reads false even if pause or stop
        // throws.
        track = null
        runCatching { t.pause(); t.flush(); t.stop() }
        runCatching { t.release() }
    }

    val playing get() = track != null

    private var track: AudioTrack? = null

    companion object {
        const val RATE = 22050
        const val FREQ_HZ = 425.0
        const val AMPLITUDE = 0.14
        const val ON_MS = 1000
        const val OFF_MS = 3000
        const val FADE_MS = 40

        /** One on/off period of the tone as 16-bit mono samples at [rate]. */
        fun pcm(rate: Int = RATE): ShortArray {
            // At 22050 Hz, on is 22050 samples, period is 88200 and fade is 882. Samples from
            // 22050 onward stay zero and form the silence.
            val on = rate * ON_MS / 1000
            val period = rate * (ON_MS + OFF_MS) / 1000
            val fade = rate * FADE_MS / 1000
            val buf = ShortArray(period)
            for (i in 0 until on) {
                // The envelope rises linearly over 882 samples at each end. For example, i = 441
                // gives 0.5.
                val env = minOf(1.0, minOf(i, on - 1 - i).toDouble() / fade)
                val s = sin(2.0 * PI * FREQ_HZ * i / rate)
                // Peaks reach about 0.14 × 32767 ≈ 4587.
                buf[i] = (s * env * AMPLITUDE * Short.MAX_VALUE).toInt().toShort()
            }
            return buf
        }
    }
}
