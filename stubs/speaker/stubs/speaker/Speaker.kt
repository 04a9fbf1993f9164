/*
 * Stand-in for the device's speaker behind android.media.MediaPlayer: a Robolectric shadow
 * (robolectric.properties, shadows=) that gives each source it is handed the length of its sound, where
 * Robolectric's own MediaPlayer refuses any source it was not told about. The length is worked out from the
 * source's bytes at the recorders' 32 kbit/s (bytes / 4 ms); playing then ends once the looper's clock passes it.
 */
package stubs.speaker

import android.media.MediaDataSource
import android.media.MediaPlayer
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** The speaker: a sound as long as its bytes. */
@Implements(MediaPlayer::class)
class Speaker : ShadowMediaPlayer() {
    @Implementation
    override fun setDataSource(path: String) {
        addMediaInfo(DataSource.toDataSource(path), MediaInfo((File(path).length() / 4).toInt(), 0))
        super.setDataSource(path)
    }

    @Implementation
    override fun setDataSource(source: MediaDataSource) {
        addMediaInfo(DataSource.toDataSource(source), MediaInfo((source.size / 4).toInt(), 0))
        super.setDataSource(source)
    }
}
