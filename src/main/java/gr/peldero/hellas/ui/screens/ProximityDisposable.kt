/*
 * Undoes the call screen's settings on disposal: it clears keepScreenOn, then releases the
 * proximity wake lock if held, waiting until nothing is near the sensor.
 */
package gr.peldero.hellas.ui.screens

import android.os.PowerManager
import android.view.View

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

class ProximityDisposable(private val callView: View, private val scope: DisposableEffectScope, private val prox: PowerManager.WakeLock?) : DisposableEffectResult { override fun dispose() { callView.keepScreenOn = false; runCatching { if (prox?.isHeld == true) prox.release(PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY) } } }
