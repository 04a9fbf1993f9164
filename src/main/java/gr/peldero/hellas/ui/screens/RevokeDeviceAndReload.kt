package gr.peldero.hellas.ui.screens

import androidx.compose.runtime.MutableState
import gr.peldero.hellas.p2p.Hellas
import org.json.JSONObject

// Revokes the device, shows any failure as the error text, then reloads the list either way.
internal suspend fun revokeDeviceAndReload(
    id: String,
    error: MutableState<String?>,
    devices: MutableState<List<JSONObject>?>,
) {
    try { Hellas.api.revokeDevice(id) } catch (t: Throwable) { error.value = t.errText() }
    // This call sits outside the try, so it still runs when revokeDevice throws any Throwable.
    privacySecurityReload(error, devices)
}
