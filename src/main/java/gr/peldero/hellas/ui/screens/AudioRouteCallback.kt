/*
 * Reacts to audio devices being added or removed by rechecking Bluetooth availability, and changes
 * the call's route only when that availability flips.
 */
package gr.peldero.hellas.ui.screens

import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager

import androidx.compose.runtime.MutableState

class AudioRouteCallback(
    private val video: Boolean,
    private val audio: AudioManager,
    private val btAvailableState: MutableState<Boolean>,
    private val routeState: MutableState<Int>,
) : AudioDeviceCallback() {
    /**
     * Acts only when btNow differs from the stored flag, so repeated device events with no change
     * leave the route alone; the fallback route is 1 for video calls, otherwise 0.
     */
    fun recheck() {
        val bt = btNow(audio)
        if (bt != btAvailableState.value) {
            btAvailableState.value = bt
            // BT connected → switch to it; BT disconnected while in use → fall back.
            if (bt && routeState.value != 2) applyRoute(audio, routeState, 2)
            else if (!bt && routeState.value == 2) applyRoute(audio, routeState, if (video) 1 else 0)
        }
    }
    override fun onAudioDevicesAdded(added: Array<out AudioDeviceInfo>?) = recheck()
    override fun onAudioDevicesRemoved(removed: Array<out AudioDeviceInfo>?) = recheck()
}
