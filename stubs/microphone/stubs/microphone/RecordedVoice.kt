/*
 * Stand-in for the device's microphone behind android.media.MediaRecorder: a Robolectric shadow
 * (robolectric.properties, shadows=) that leaves a recording's bytes in its output file when it is stopped,
 * where Robolectric's own MediaRecorder writes nothing. VoicemailRecorder and HoldRecorder read them back.
 */
package stubs.microphone

import android.media.MediaRecorder
import java.io.File
import kotlin.random.Random
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder

/** The microphone: what a stopped recording leaves in its file. */
@Implements(MediaRecorder::class)
class RecordedVoice : ShadowMediaRecorder() {
    @Implementation
    override fun stop() { super.stop(); File(outputPath).writeBytes(BYTES) }

    companion object { val BYTES = Random(3).nextBytes(4_000) }
}
