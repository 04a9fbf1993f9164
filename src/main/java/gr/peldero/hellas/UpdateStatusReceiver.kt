/*
 * Handles the result broadcast of a PackageInstaller session according to its EXTRA_STATUS code. A
 * pending user action hands the enclosed confirmation intent to AppUpdater.needUserAction, and
 * success is only logged. Any other code writes a Greek message to AppUpdater.status for the UI
 * and logs the installer's status message.
 */
package gr.peldero.hellas

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller as Installer
import android.os.Build
import android.util.Log

/**
 * Λαμβάνει την κατάσταση εγκατάστασης από τον PackageInstaller. Αν
 * χρειαστεί αποδοχή χρήστη, ξεκινά το confirmation UI εδώ κατευθείαν.
 */
class UpdateStatusReceiver : BroadcastReceiver() {
  override fun onReceive(ctx: Context, intent: Intent) {
    // A missing status extra defaults to STATUS_FAILURE, so it reaches the failure branch.
    val st = intent.getIntExtra(Installer.EXTRA_STATUS, Installer.STATUS_FAILURE)
    when (st) {
      Installer.STATUS_PENDING_USER_ACTION -> {
        @Suppress("DEPRECATION")
        val confirm: Intent? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
          intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
        } else {
          intent.getParcelableExtra(Intent.EXTRA_INTENT)
        }
        // If no confirmation intent is attached, the user action is skipped.
        confirm?.let { AppUpdater.needUserAction(ctx, it) }
      }
      Installer.STATUS_SUCCESS -> {
        Log.i("AppUpdater", "ενημερώθηκε")
      }
      else -> {
        // άμεση ανατροφοδότηση χειριστή μέσω status, όχι μόνο σε log
        AppUpdater.status.value = when (st) {
          // An aborted session gets its own message; every other code shows its number.
          Installer.STATUS_FAILURE_ABORTED -> "Η ενημέρωση ακυρώθηκε"
          else -> "Η εγκατάσταση απέτυχε (κωδ. $st)"
        }
        Log.w("AppUpdater",
            "αποτυχία st=$st " + intent.getStringExtra(Installer.EXTRA_STATUS_MESSAGE))
      }
    }
  }
}
