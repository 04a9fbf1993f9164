package gr.peldero.hellas.call

import android.app.ActivityManager
import android.content.Context
import android.os.Build

/** Device tier: strong when not low-RAM and either media performance class 12+
 *  or at least 5.5 GiB of RAM. Cached after the first check; true on failure. */
object DeviceClass {
    @Volatile private var strong: Boolean? = null

    fun strong(ctx: Context): Boolean = strong ?: runCatching {
        val mc = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            Build.VERSION.MEDIA_PERFORMANCE_CLASS >= Build.VERSION_CODES.S
        val am = ctx.getSystemService(Context.ACTIVITY_SERVICE)
            as? ActivityManager
        val mi = ActivityManager.MemoryInfo().also { am?.getMemoryInfo(it) }
        // 11L shl 29 bytes is 5.5 GiB. Without an ActivityManager, totalMem stays 0 and low-RAM
        // reads as unknown, so only the performance class decides.
        am?.isLowRamDevice != true && (mc || mi.totalMem >= (11L shl 29))
    }.getOrDefault(true).also { strong = it }
}
