package gr.peldero.hellas.ui.screens

import androidx.compose.runtime.MutableState
import gr.peldero.hellas.p2p.Hellas

private suspend fun recoverAccount(
    user: MutableState<String>,
    code: MutableState<String>,
    pw: MutableState<String>,
    onDone: (String) -> Unit,
    err: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    runCatching { Hellas.api.recover(user.value, code.value, pw.value) }
        .onSuccess {
            // The value returned by recover is shown as the number of recovery codes left.
            onDone("Ο κωδικός άλλαξε — συνδέσου με τον νέο. Απομένουν $it κωδικοί ανάκτησης.")
        }
        .onFailure { err.value = it.errText() }
    // Cleared after both success and failure.
    busy.value = false
}
