package gr.peldero.hellas.call

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import gr.peldero.hellas.R
import gr.peldero.hellas.p2p.Hellas

/** Υπηρεσία προσκηνίου που κρατά τη σύνδεση ζωντανή, από τη σύνδεση και από την εκκίνηση. */
class CallService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        Hellas.start(this)
        getSystemService(NotificationManager::class.java)
            .createNotificationChannel(NotificationChannel(CH_SERVICE, "Σύνδεση", NotificationManager.IMPORTANCE_MIN))
        val n = NotificationCompat.Builder(this, CH_SERVICE)
            .setSmallIcon(R.drawable.ic_stat_see2p)
            .setContentTitle(getString(R.string.app_name))
            .setContentText("Σε σύνδεση")
            .setOngoing(true)
            .build()
        ServiceCompat.startForeground(this, NOTIF, n,
            if (Build.VERSION.SDK_INT >= 29) ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL else 0)
    }

    companion object {
        private const val CH_SERVICE = "hellas_service"
        private const val NOTIF = 1

        fun start(ctx: Context) {
            ContextCompat.startForegroundService(ctx, Intent(ctx, CallService::class.java))
        }
    }
}
