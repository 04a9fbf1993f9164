package gr.peldero.hellas.call

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import gr.peldero.hellas.AppUpdater

/** Ξεκινά τη CallService σε κάθε λήψη (π.χ. μετά από επανεκκίνηση). Μετά από
 *  update (MY_PACKAGE_REPLACED) καλεί επίσης την AppUpdater.onUpdated. */
class BootReceiver : BroadcastReceiver() {
  override fun onReceive(ctx: Context, intent: Intent) {
    // Each step is caught separately, so a failed service start still lets onUpdated run, and no
    // exception leaves onReceive.
    runCatching { CallService.start(ctx) }
    if (intent.action == Intent.ACTION_MY_PACKAGE_REPLACED) {
      runCatching { AppUpdater.onUpdated(ctx) }
    }
  }
}
