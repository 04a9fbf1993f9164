/*
 * Cleans up when the effect leaves composition: removes the lifecycle observer from its owner,
 * then calls setRingKeepAlive with false for the shared held flag and context.
 */
package gr.peldero.hellas.ui.screens

import android.content.Context

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

import kotlin.jvm.internal.Ref

class RingAvatarDisposer(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val held: Ref.BooleanRef,
    private val context: Context,
) : DisposableEffectResult {
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
        setRingKeepAlive(held, context, false)
    }
}
