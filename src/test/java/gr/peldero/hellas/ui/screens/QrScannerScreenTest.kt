/*
 * Feeds QrScannerScreen through a result registry. It answers a TakePicturePreview launch with the
 * next queued bitmap and any other launch, such as the camera permission, with true. The screen
 * takes its first photo on its own; that photo holds no code and brings up the not-found message.
 * The scan button then delivers 103's contact link, which onScanned must receive and
 * ContactQr.parse must turn back into 103.
 */
package gr.peldero.hellas.ui.screens

import android.graphics.Bitmap
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.app.ActivityOptionsCompat
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import gr.peldero.hellas.data.ContactQr
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class QrScannerScreenTest {
    @get:Rule val rule = createComposeRule()

    /** A photo of [text]'s QR code, as the camera app would hand it back. */
    private fun photo(text: String?): Bitmap {
        // eraseColor(-1) fills the bitmap opaque white, since -1 is 0xFFFFFFFF as ARGB.
        val bmp = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).apply { eraseColor(-1) }
        text ?: return bmp
        // Encoded at the bitmap's own 300 by 300 size, so matrix cells map one to one onto pixels,
        // and each set cell is painted opaque black.
        val bits = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300)
        for (x in 0 until 300) for (y in 0 until 300) if (bits[x, y]) bmp.setPixel(x, y, 0xFF000000.toInt())
        return bmp
    }

    @Test
    fun scannedContactCodeOpensThatChat() {
        // Camera permission granted; the first photo holds no code, the second the contact code of 103.
        val photos = ArrayDeque(listOf(photo(null), photo(ContactQr.link("103"))))
        val owner = object : ActivityResultRegistryOwner {
            override val activityResultRegistry = object : ActivityResultRegistry() {
                override fun <I, O> onLaunch(code: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                    // removeFirst throws if the screen asks for a third photo.
                    dispatchResult(code, if (contract is ActivityResultContracts.TakePicturePreview) photos.removeFirst() else true)
                }
            }
        }
        val opened = mutableListOf<String?>()
        rule.setContent {
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides owner) {
                QrScannerScreen(onScanned = { opened += ContactQr.parse(it) }, onBack = {})
            }
        }
        rule.onNodeWithText("Δεν βρέθηκε κωδικός QR", substring = true).assertExists()
        rule.onNodeWithText("Σάρωση").performClick()
        // Lets the dispatched result and the recomposition settle before opened is read.
        rule.waitForIdle()
        assertEquals(listOf("103"), opened)
    }
}
