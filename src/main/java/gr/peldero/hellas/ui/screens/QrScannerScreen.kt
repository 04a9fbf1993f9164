/*
 * Takes a photo through the system camera and decodes it with zxing, passing the decoded text to
 * onScanned at most once per screen. On entry it asks for the camera permission if needed, then
 * opens the camera. Each returned bitmap goes through decodeQr. A found code sets done and calls
 * the callback. A photo without a code only changes the prompt, and a cancelled capture changes
 * nothing. If the permission is refused, the text and the button label switch to a permission
 * request, and the same scan routine runs again when the button is pressed.
 */
package gr.peldero.hellas.ui.screens

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

/** QR scan: a photo from the camera app, decoded with zxing; the raw text goes to [onScanned] once. */
@Composable
fun QrScannerScreen(onScanned: (String) -> Unit, onBack: () -> Unit) {
    val ctx = LocalContext.current
    var message by remember { mutableStateOf("Στρέψτε την κάμερα στον κωδικό QR.") }
    var denied by remember { mutableStateOf(false) }
    // Once a code has been delivered, later photos are ignored, so onScanned cannot fire twice
    // even if the user rescans before the screen closes.
    var done by remember { mutableStateOf(false) }
    // TakePicturePreview returns a small in-memory bitmap, or null when the user backs out.
    // Decoding runs only on a real bitmap.
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { bmp ->
        val raw = bmp?.let { decodeQr(it) }
        when {
            // done is checked first, so a late photo is dropped even if it holds a valid code.
            done -> Unit
            raw != null -> { done = true; onScanned(raw) }
            // A cancelled capture (bmp == null) matches no branch and leaves the current message
            // unchanged.
            bmp != null -> message = "Δεν βρέθηκε κωδικός QR στη φωτογραφία. Δοκιμάστε ξανά πιο κοντά."
        }
    }
    // A grant opens the camera at once. A refusal sets denied, which switches the text and the
    // button label until a later grant clears it.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        denied = !ok
        if (ok) camera.launch(null)
    }
    fun scan() {
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) camera.launch(null)
        else permission.launch(Manifest.permission.CAMERA)
    }
    // Keyed on Unit, so it runs once when the screen enters composition. Later attempts come only
    // from the button.
    LaunchedEffect(Unit) { scan() }

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        IconButton(onClick = onBack, modifier = Modifier.padding(8.dp), content = backIconContent)
        Column(Modifier.align(Alignment.Center).padding(32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                if (denied) "Χωρίς άδεια κάμερας δεν γίνεται σάρωση." else message,
                color = Color.White, textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(16.dp))
            Button(onClick = { scan() }) { Text(if (denied) "Άδεια κάμερας" else "Σάρωση") }
        }
    }
}

/** The text of the QR code in [bmp], or null when none is found. */
internal fun decodeQr(bmp: Bitmap): String? {
    // getPixels fills the array row by row with ARGB ints, using the bitmap width as stride. For
    // example, a 640×480 preview gives 307200 entries.
    val px = IntArray(bmp.width * bmp.height)
    bmp.getPixels(px, 0, bmp.width, 0, 0, bmp.width, bmp.height)
    // RGBLuminanceSource turns the ARGB pixels into luminance, and HybridBinarizer thresholds them
    // into the black and white matrix the reader expects.
    val bits = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bmp.width, bmp.height, px)))
    // Any decode exception, such as no code or a checksum failure, becomes null through
    // runCatching. TRY_HARDER trades speed for a more thorough search.
    return runCatching { QRCodeReader().decode(bits, mapOf(DecodeHintType.TRY_HARDER to true)).text }.getOrNull()
}
