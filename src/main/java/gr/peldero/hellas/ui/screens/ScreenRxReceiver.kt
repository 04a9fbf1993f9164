/*
 * Handles any broadcast it receives by pausing the camera through pauseCamera, but only while the
 * shared background flag is set and the call state reports connected.
 */
package gr.peldero.hellas.ui.screens

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState

import gr.peldero.hellas.call.P2PCallEngine
import gr.peldero.hellas.call.P2PState

import kotlin.jvm.internal.Ref

/** Pauses the camera when the screen goes off while a connected call is in the background. */
class ScreenRxReceiver(
    private val inBg: Ref.BooleanRef,
    private val state: MutableState<P2PState>,
    private val camPausedInBg: Ref.BooleanRef,
    private val scope: DisposableEffectScope,
    private val camOn: MutableState<Boolean>,
    private val engine: MutableState<P2PCallEngine?>,
) : BroadcastReceiver() {
    override fun onReceive(c: Context?, i: Intent?) {
        // The intent's action is not checked, so the registration decides which broadcasts arrive;
        // inBg is a shared Ref read on each broadcast, so changes made through it are seen.
        if (inBg.element && state.value.connected) pauseCamera(camPausedInBg, scope, camOn, engine, "σβήσιμο οθόνης")
    }
}
