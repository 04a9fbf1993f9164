package gr.peldero.hellas.ui.screens

import android.app.Activity
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult
import gr.peldero.hellas.ui.UiPrefs

// On leaving the screen, clears FLAG_SECURE again unless the app is locked.
class SecureWindowDisposable(
    private val secure: Boolean,
    private val activity: Activity?,
) : DisposableEffectResult {
    override fun dispose() {
        // Clears the flag only if this screen set it. While locked, the flag stays.
        if (secure && !UiPrefs.locked.value) {
            activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
    }
}
