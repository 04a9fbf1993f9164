/*
 * Decodes a message's image bytes into an ImageBitmap, first reading only the dimensions to choose
 * a power-of-two sample size.
 */
package gr.peldero.hellas.ui.screens

import android.graphics.BitmapFactory

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

import gr.peldero.hellas.data.ChatMsg
import gr.peldero.hellas.p2p.Hellas

// FileContent — image.
internal class FileImageLoader(private val m: ChatMsg) {
    suspend fun load(): ImageBitmap? {
        val bytes = Hellas.fileBytes(m.mid) ?: return null
        // Shrink while decoding: halve until the longer side is at most 900 px.
        val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, o)
        var sample = 1
        // For a 4000x3000 image, 4000/4 is still above 900, so sample becomes 8, giving about
        // 500x375.
        while (maxOf(o.outWidth, o.outHeight) / sample > 900) sample *= 2
        val opts = BitmapFactory.Options().apply { inSampleSize = sample }
        // Returns null when the bytes are missing or decoding fails.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)?.asImageBitmap()
    }
}
