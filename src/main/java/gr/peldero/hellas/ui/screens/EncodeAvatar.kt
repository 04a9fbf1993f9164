/*
 * Turns a picked image into a small base64 JPEG avatar: it reads the bytes, crops a centred
 * square, scales it to 128×128 and re-compresses until it is small enough.
 */
package gr.peldero.hellas.ui.screens

/** Decode + center-crop + downscale a picked image to a ≤ ~24 KB base64 JPEG; null on any failure. */
internal suspend fun encodeAvatar(context: android.content.Context, uri: android.net.Uri): String? =
    runCatching {
        // A null stream or decode failure throws inside runCatching, so the caller gets null.
        val bytes = context.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
        val bmp = android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        val side = minOf(bmp.width, bmp.height)
        // For a 300×200 image, side is 200, x offset 50 and y offset 0.
        val cropped = android.graphics.Bitmap.createBitmap(
            bmp, (bmp.width - side) / 2, (bmp.height - side) / 2, side, side,
        )
        val scaled = android.graphics.Bitmap.createScaledBitmap(cropped, 128, 128, true)
        var quality = 80
        var jpeg: ByteArray
        // Size times 4/3 estimates the base64 length. Quality tries 80, 65, 50 and 35, then stops
        // even if the result is still over the limit.
        do {
            val out = java.io.ByteArrayOutputStream()
            scaled.compress(android.graphics.Bitmap.CompressFormat.JPEG, quality, out)
            jpeg = out.toByteArray()
            quality -= 15
        } while (jpeg.size * 4 / 3 > 24_576 && quality > 20)
        java.util.Base64.getEncoder().encodeToString(jpeg)
    }.getOrNull()
