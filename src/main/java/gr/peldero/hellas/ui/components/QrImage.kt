/*
 * Turns a text string into a QR code picture. The text is encoded once per distinct value into a
 * 512 by 512 bit matrix with a one-module margin. Each bit becomes an opaque black or white pixel,
 * and the finished bitmap is drawn at the requested size inside 12 dp of white padding.
 */
package gr.peldero.hellas.ui.components

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

/**
 * A QR code as a Compose ImageBitmap, encoded with ZXing and shown on a
 * white rounded card; nearest-neighbour scaled so the modules stay hard-edged.
 */
@Composable
fun QrImage(text: String, size: Dp = 240.dp) {
    // Keyed on text, so recomposition reuses the bitmap and only a new string triggers
    // re-encoding.
    val bmp = remember(text) {
        val bits = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 512, 512, mapOf(EncodeHintType.MARGIN to 1))
        val pixels = IntArray(bits.width * bits.height)
        for (i in pixels.indices) {
            // Pixels are stored row by row, so index i maps to column i % width and row i / width;
            // with width 512, i = 1030 gives x 6 and y 2.
            val x = i % bits.width; val y = i / bits.width
            pixels[i] = if (bits[x, y]) 0xFF000000.toInt() else 0xFFFFFFFF.toInt()
        }
        Bitmap.createBitmap(pixels, bits.width, bits.height, Bitmap.Config.ARGB_8888).asImageBitmap()
    }
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(20.dp)).background(Color.White).padding(12.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Image(
            bitmap = bmp,
            contentDescription = "Κωδικός QR",
            modifier = Modifier.size(size),
            filterQuality = FilterQuality.None, // nearest-neighbour: crisp modules
        )
    }
}
