package gr.peldero.hellas.ui.screens

import kotlinx.coroutines.Dispatchers

/** Encode an avatar off the main thread and publish it together with the current status. */
suspend fun applyAvatar(ctx: android.content.Context, uri: android.net.Uri,
                                status: androidx.compose.runtime.MutableState<String>) {
    // A failed encode publishes nothing; otherwise the current status is sent with the image.
    val b64 = kotlinx.coroutines.withContext(Dispatchers.IO) { encodeAvatar(ctx, uri) } ?: return
    gr.peldero.hellas.p2p.Hellas.setMyProfile(status.value, b64)
}
