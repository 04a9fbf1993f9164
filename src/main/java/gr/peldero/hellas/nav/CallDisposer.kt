package gr.peldero.hellas.nav

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import gr.peldero.hellas.call.CallBus
import gr.peldero.hellas.call.CallService

/**
 * On dispose, clears the in-call flag and tells CallService the call is done.
 */
class CallDisposer(private val ctx: Context) : DisposableEffectResult {
    override fun dispose() {
        // The flag is cleared before CallService is told, so it already reads false when callDone
        // runs.
        CallBus.inCall.value = false
        CallService.callDone(ctx)
    }
}
