package gr.peldero.hellas.ui.screens

import androidx.compose.runtime.MutableState
import gr.peldero.hellas.net.ControlApi
import gr.peldero.hellas.p2p.Hellas
import kotlinx.coroutines.CoroutineScope

private suspend fun revokeInviteAndReload(
    it: ControlApi.MyInvite,
    error: MutableState<String?>,
    scope: CoroutineScope,
    mine: MutableState<List<ControlApi.MyInvite>?>,
    quota: MutableState<String?>,
) {
    runCatching { Hellas.api.revokeInvite(it.id) }
        .onFailure { error.value = it.errText() }
    // Reloads even when the revoke failed, so the list and quota match the server either way.
    reloadInvites(scope, mine, quota)
}
