package gr.peldero.hellas.ui.screens

import androidx.compose.runtime.MutableState
import gr.peldero.hellas.p2p.Hellas

private suspend fun generateRecoveryCodes(
    pw: MutableState<String>, codes: MutableState<List<String>?>, err: MutableState<String?>,
) {
    runCatching { Hellas.api.recoveryGenerate(pw.value) }
        .onSuccess {
            codes.value = it
            // The password is cleared only on success, so a failed attempt can be retried without
            // retyping.
            pw.value = ""
        }
        .onFailure { err.value = it.errText() }
}
