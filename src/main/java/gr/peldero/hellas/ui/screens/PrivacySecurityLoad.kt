package gr.peldero.hellas.ui.screens

import androidx.compose.runtime.MutableState
import gr.peldero.hellas.p2p.Hellas
import org.json.JSONObject

/**
 * Both the first load and every reload go through the same reload routine.
 */
internal suspend fun privacySecurityLoad(
    error: MutableState<String?>,
    devices: MutableState<List<JSONObject>?>,
) = privacySecurityReload(error, devices)

/**
 * Φέρνει τις συσκευές του λογαριασμού. Σε αποτυχία γράφει το σφάλμα (και άδεια λίστα αν δεν είχε
 * φορτωθεί ποτέ)· ένα σφάλμα που υπάρχει ήδη, π.χ. από ανάκληση, μένει.
 */
internal suspend fun privacySecurityReload(
    error: MutableState<String?>,
    devices: MutableState<List<JSONObject>?>,
) {
    runCatching { Hellas.api.myDevices() }
        .onSuccess { devices.value = it }
        .onFailure { error.value = it.errText(); if (devices.value == null) devices.value = emptyList() }
}
