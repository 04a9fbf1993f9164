package gr.peldero.hellas.ui.screens

import android.os.Build

import androidx.compose.runtime.mutableFloatStateOf

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Shared breathing phase (0 ↔ 1), updated at about 20fps while
 *  refcounted by [acquire]/[release]. When animation is off the phase
 *  stays at full strength (1). */
object PulseClock {
    val phase = mutableFloatStateOf(1f)
    private var users = 0
    private var job: Job? = null

    /** Memoised device-capability probe; null until first checked. */
    @Volatile private var strong: Boolean? = null

    /** Breathe only when not in power-save mode and the device is capable enough. */
    private fun animate(ctx: android.content.Context): Boolean {
        // Power-save mode stops the animation.
        val pm = ctx.getSystemService(android.content.Context.POWER_SERVICE) as? android.os.PowerManager
        // Power-save is checked on each first acquire and not cached, so a change applies the next
        // time.
        if (pm?.isPowerSaveMode == true) return false
        // The device-class result is computed once and cached.
        strong?.let { return it }
        val am = ctx.getSystemService(android.content.Context.ACTIVITY_SERVICE) as? android.app.ActivityManager
        val info = android.app.ActivityManager.MemoryInfo().also { am?.getMemoryInfo(it) }
        // Weak: low-RAM flag, or below media performance class 31 with less than 5.5 GiB of RAM.
        val perfClass = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && Build.VERSION.MEDIA_PERFORMANCE_CLASS >= Build.VERSION_CODES.S
        val capable = perfClass || info.totalMem >= 5_905_580_032L // 5.5 GiB
        val low = am?.isLowRamDevice == true || !capable
        return (!low).also { strong = it }
    }

    fun acquire(ctx: android.content.Context) {
        // Every caller is counted, even when animation is off, so each release stays balanced;
        // only the first caller starts work.
        if (users++ > 0) return
        // Without animation the phase stays at full strength.
        if (!animate(ctx)) {
            phase.floatValue = 1f
            return
        }
        job = kotlinx.coroutines.MainScope().launch {
            while (true) {
                val t = android.os.SystemClock.uptimeMillis() % 2800
                // The period is 2.8 s: t=0 gives 0 and t=1400 gives 1.
                phase.floatValue = (0.5 - 0.5 * kotlin.math.cos(2 * Math.PI * (t / 2800.0))).toFloat()
                // 50 ms gives about 20 updates per second.
                delay(50)
            }
        }
    }

    fun release() {
        // The count is clamped at zero so an extra release can't drive it negative; the phase
        // returns to full.
        if (--users <= 0) { users = 0; job?.cancel(); job = null; phase.floatValue = 1f }
    }
}
