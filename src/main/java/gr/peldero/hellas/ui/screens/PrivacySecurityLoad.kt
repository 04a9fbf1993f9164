package gr.peldero.hellas.ui.screens

import androidx.compose.runtime.MutableState
import org.json.JSONObject

/**
 * Both the first load and every reload go through the same reload routine.
 */
internal suspend fun privacySecurityLoad(
    error: MutableState<String?>,
    devices: MutableState<List<JSONObject>>,
) = privacySecurityReload(error, devices)
