package gr.peldero.hellas.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings

/** «Πάντα σε σύνδεση»: η βελτιστοποίηση μπαταρίας της εφαρμογής. */
object Background {
    /** true όταν η εφαρμογή εξαιρείται από τη βελτιστοποίηση μπαταρίας. */
    fun unrestricted(ctx: Context): Boolean =
        (ctx.getSystemService(Context.POWER_SERVICE) as PowerManager).isIgnoringBatteryOptimizations(ctx.packageName)

    /** Ζητά από το σύστημα την εξαίρεση· αν δεν ανοίγει, η σελίδα της εφαρμογής. */
    fun askBattery(ctx: Context) {
        runCatching {
            ctx.startActivity(
                Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:${ctx.packageName}"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }.onFailure { appDetails(ctx) }
    }

    /** Η σελίδα ρυθμίσεων της εφαρμογής. */
    fun appDetails(ctx: Context) {
        runCatching {
            ctx.startActivity(
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${ctx.packageName}"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }
}
