/*
 * Draws an avatar inside a circular border whose colour comes from the presence value. For any
 * presence other than Offline, the border alpha follows PulseClock.phase. While the lifecycle is
 * resumed and the avatar is live, the avatar holds a PulseClock reference through
 * setRingKeepAlive. It releases that reference on pause. A per-avatar flag keeps acquire and
 * release balanced. The effect's dispose result is built by RingAvatarDisposer from the same
 * owner, observer, flag and context.
 */
package gr.peldero.hellas.ui.screens

import android.content.Context
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

import kotlin.jvm.internal.Ref

import gr.peldero.hellas.ui.components.Avatar
import gr.peldero.hellas.ui.theme.hellasColors

/** Άβαταρ με δαχτυλίδι παρουσίας που «αναπνέει» με το [PulseClock] όσο η οθόνη είναι ενεργή. */
@Composable
fun RingAvatar(name: String, number: String, presence: PresenceRing, size: Dp = 50.dp) {
    val c = hellasColors
    val ctx = LocalContext.current
    val owner = LocalLifecycleOwner.current
    // Remembered so the held flag survives recomposition. Each avatar instance owns its own flag.
    val held = remember { Ref.BooleanRef() }
    val live = presence != PresenceRing.Offline
    // Keyed on live, so switching between Offline and any live state re-registers the observer
    // with the new value captured.
    DisposableEffect(owner, live) {
        // Adding an observer to an already resumed lifecycle replays the events up to RESUMED, so
        // a freshly shown live avatar acquires at once. ON_PAUSE always releases, whatever live
        // is.
        val observer = LifecycleEventObserver { _, e ->
            if (e == Lifecycle.Event.ON_RESUME) setRingKeepAlive(held, ctx, live)
            if (e == Lifecycle.Event.ON_PAUSE) setRingKeepAlive(held, ctx, false)
        }
        owner.lifecycle.addObserver(observer)
        RingAvatarDisposer(owner, observer, held, ctx)
    }
    val ring = when (presence) {
        PresenceRing.Online -> c.success
        PresenceRing.Typing -> c.accent
        PresenceRing.Connecting -> c.warning
        PresenceRing.Offline -> c.divider
    }
    // Live rings fade between 0.35 and 1.0 alpha. For example, a phase of 0.5 gives 0.35 + 0.325 =
    // 0.675. Offline rings are fully opaque.
    val alpha = if (live) 0.35f + 0.65f * PulseClock.phase.floatValue else 1f
    Box(
        Modifier.size(size).border(2.dp, ring.copy(alpha = alpha), CircleShape).padding(4.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Uses the first two characters of the name, or of the number when the name is blank. The
        // inner size subtracts the 4 dp padding on each side.
        Avatar(name.ifBlank { number }.take(2), size = size - 8.dp, id = number)
    }
}

/** Κρατά ή αφήνει το [PulseClock] μία φορά ανά άβαταρ. */
fun setRingKeepAlive(held: Ref.BooleanRef, ctx: Context, on: Boolean) {
    // The flag makes repeated calls idempotent. A second ON_RESUME does not acquire twice, and a
    // release happens only after an acquire.
    if (on && !held.element) { PulseClock.acquire(ctx); held.element = true }
    else if (!on && held.element) { PulseClock.release(); held.element = false }
}
