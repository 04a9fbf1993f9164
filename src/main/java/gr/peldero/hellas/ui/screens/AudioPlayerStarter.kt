/*
 * Loads a message's audio bytes on the IO dispatcher, builds a MediaPlayer over them and publishes
 * it into shared Compose state. Playing is set and onPlay runs only when setup succeeded. Any
 * exception during setup yields a null player.
 */
package gr.peldero.hellas.ui.screens

import android.media.MediaDataSource
import android.media.MediaPlayer

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import gr.peldero.hellas.p2p.Hellas

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// AudioPlayer — loads the audio and starts playback.
internal class AudioPlayerStarter(private val onPlay: () -> Unit, private val mid: String, private val playing: MutableState<Boolean>, private val pos: MutableIntState, private val dur: MutableIntState, private val playerState: MutableState<MediaPlayer?>) {
    suspend fun start() {
        val bytes = withContext(Dispatchers.IO) { Hellas.fileBytes(mid) } ?: return
        // Plays straight from memory: a MediaDataSource answers reads from the byte array.
        var made: MediaPlayer? = null
        val player = runCatching {
            MediaPlayer().apply {
                made = this
                setDataSource(object : MediaDataSource() {
                    override fun readAt(position: Long, buffer: ByteArray, offset: Int, size: Int): Int {
                        // Returning -1 signals end of stream once the position passes the last
                        // byte.
                        if (position >= bytes.size) return -1
                        // Clamps the read to the bytes left, e.g. size 4096 at position 9000 of
                        // 10000 copies 1000.
                        val n = minOf(size.toLong(), bytes.size - position).toInt()
                        System.arraycopy(bytes, position.toInt(), buffer, offset, n)
                        return n
                    }

                    override fun getSize() = bytes.size.toLong()
                    override fun close() {}
                })
                // On completion the state resets to not playing at position zero, while the player
                // itself stays in playerState.
                setOnCompletionListener { playing.value = false; pos.intValue = 0 }
                // Synchronous prepare makes duration valid before start.
                prepare()
                dur.intValue = duration
                start()
            }
        }.onFailure { made?.release() }.getOrNull()
        playerState.value = player
        playing.value = player != null
        if (playing.value) onPlay()
    }
}
