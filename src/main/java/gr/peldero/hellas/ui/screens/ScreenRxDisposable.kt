/*
 * Tears down screen tracking on effect disposal by removing the lifecycle observer and then
 * unregistering the broadcast receiver inside runCatching, so an exception from unregistering is
 * swallowed.
 */
package gr.peldero.hellas.ui.screens

import android.content.Context

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class ScreenRxDisposable(private val lifecycle: LifecycleOwner, private val obs: LifecycleEventObserver, private val scope: DisposableEffectScope, private val lcCtx: Context, private val screenRx: ScreenRxReceiver) : DisposableEffectResult { override fun dispose() { lifecycle.lifecycle.removeObserver(obs); runCatching { lcCtx.unregisterReceiver(screenRx) } } }
