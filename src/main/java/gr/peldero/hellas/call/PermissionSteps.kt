package gr.peldero.hellas.call

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.widget.Toast

import androidx.core.app.NotificationManagerCompat

import gr.peldero.hellas.p2p.Hellas
import gr.peldero.hellas.ui.screens.Background

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * The four Android switches Hellas asks a callee to flip, probed and fixed from inside the
 * app.
 *
 * The battery-optimization probe and prompt live in [Background]. Everything here either
 * probes a switch or opens the Android page where it lives.
 */
object PermissionSteps {
    /** The notification channel a call lands on. */
    const val CH_CALLS = "hellas_calls_v2"

    /** What's still missing, for an inline banner — null when nothing's missing. */
    val missing = MutableStateFlow<String?>(null)

    // ── Probes ─────────────────────────────────────────────────────────────

    /** Notifications granted to the app (the runtime `POST_NOTIFICATIONS` toggle). */
    fun notificationsOk(ctx: Context): Boolean =
        NotificationManagerCompat.from(ctx).areNotificationsEnabled()

    /**
     * The Calls channel is set to importance HIGH or above. A missing channel, or a failed
     * lookup, counts as fine.
     */
    fun callChannelOk(ctx: Context): Boolean = runCatching {
        // getNotificationChannel returns null when the channel was never created. A missing
        // channel counts as fine, as does any exception (through getDefault).
        val ch = ctx.getSystemService(NotificationManager::class.java)
            .getNotificationChannel(CH_CALLS) ?: return@runCatching true // missing ⇒ default behaviour
        ch.importance >= NotificationManager.IMPORTANCE_HIGH
    }.getOrDefault(true)

    /**
     * `USE_FULL_SCREEN_INTENT` allowed. Only checked on Android 14+; earlier versions, and a
     * failed check, count as allowed.
     */
    fun fullScreenOk(ctx: Context): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // canUseFullScreenIntent exists only from API 34, so the version check must stay
            // around this call.
            runCatching { ctx.getSystemService(NotificationManager::class.java).canUseFullScreenIntent() }
                .getOrDefault(true)
        } else true

    /** All four granted. */
    fun allOk(ctx: Context): Boolean =
        notificationsOk(ctx) && callChannelOk(ctx) && fullScreenOk(ctx) && Background.unrestricted(ctx)

    // ── Fix actions (open the exact Android page where the switch lives) ──

    /** The system notifications page for this app. */
    fun openNotificationSettings(ctx: Context) {
        val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, ctx.packageName)
        start(ctx, intent)
    }

    /** This app's Calls-channel page. */
    fun openCallChannel(ctx: Context) {
        val intent = Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, ctx.packageName)
            .putExtra(Settings.EXTRA_CHANNEL_ID, CH_CALLS)
        start(ctx, intent)
    }

    /** The "full-screen intent" toggle page for this app (Android 14+). */
    fun openFullScreen(ctx: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            start(
                ctx,
                Intent(
                    Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                    Uri.parse("package:${ctx.packageName}"),
                ),
            )
        }
    }

    /**
     * Launch [i] as a new task, falling back to the app's details page when it can't be
     * started.
     */
    private fun start(ctx: Context, i: Intent) {
        // FLAG_ACTIVITY_NEW_TASK lets this work from a non-Activity context. If the page can't be
        // started (no handler, or a throw), the app's details page opens instead, so the user
        // always lands somewhere.
        runCatching { ctx.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
            .onFailure { Background.appDetails(ctx) }
    }

    // ── Surfaces ───────────────────────────────────────────────────────────

    /** Set [missing] to the first blocker in user-visible order, or null when all four are green. */
    fun refresh(ctx: Context) {
        // The order here is the priority order that fixNow and next also use, so the banner always
        // names the blocker those steps would act on. Only the first failing check is reported.
        missing.value = when {
            !notificationsOk(ctx) -> "Οι ειδοποιήσεις είναι κλειστές"
            !callChannelOk(ctx) -> "Οι ειδοποιήσεις «Κλήσεις» είναι σε σίγαση"
            !fullScreenOk(ctx) -> "Λείπει η άδεια «πλήρους οθόνης» για τις κλήσεις"
            !Background.unrestricted(ctx) -> "Η μπαταρία περιορίζει την εφαρμογή"
            else -> null
        }
    }

    /** One-line ✓/✗ summary of the four checks; empty if a check fails. */
    fun summary(ctx: Context): String = runCatching {
        "ειδοπ." + mark(notificationsOk(ctx)) +
            " κλήσεις" + mark(callChannelOk(ctx)) +
            " πλήρης" + mark(fullScreenOk(ctx)) +
            " μπατ." + mark(Background.unrestricted(ctx))
    }.getOrDefault("")

    private fun mark(b: Boolean) = if (b) "✓" else "✗"

    // ── Guided flow: fix-now and next-due actions, one checked step per call ─

    /**
     * Open the system page for the first blocker in [missing]'s priority order.
     * POST_NOTIFICATIONS is asked at runtime first (Android 13+, at most twice, counted in
     * the settings prefs); after that the notifications settings page opens instead.
     */
    fun fixNow(a: Activity) {
        val ctx: Context = a
        // With no blocker, no branch matches and nothing opens.
        when {
            !notificationsOk(ctx) -> {
                val sp = a.getSharedPreferences("hellas_settings", Context.MODE_PRIVATE)
                val runtimeTries = sp.getInt("perm_notif_runtime", 0)
                // POST_NOTIFICATIONS is a runtime permission only from API 33. The counter is
                // shared with next() and is bumped before the request, so two requests in total,
                // from either path, switch to the settings page.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && runtimeTries < 2) {
                    sp.edit().putInt("perm_notif_runtime", runtimeTries + 1).apply()
                    a.requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), PERM_REQUEST_NOTIF)
                } else openNotificationSettings(ctx)
            }
            !callChannelOk(ctx) -> openCallChannel(ctx)
            !fullScreenOk(ctx) -> openFullScreen(ctx)
            !Background.unrestricted(ctx) -> Background.askBattery(ctx)
        }
    }

    /**
     * Refresh [missing] and, while a session exists, take the same single step as [fixNow]
     * for the first blocker — but only once its per-step interval has elapsed. Before a
     * system page opens, a Toast says why.
     */
    fun next(a: Activity) {
        val ctx: Context = a
        refresh(ctx)
        // Without a session, only the banner is updated and no prompt or page is shown.
        if (Hellas.session.value == null) return
        val sp = a.getSharedPreferences("hellas_settings", Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        when {
            !notificationsOk(ctx) -> {
                // Each step has its own timestamp key, so waiting on one step's interval never
                // delays prompts for another. A blocker still inside its interval ends the call
                // without trying later steps.
                if (due(now, sp, "perm_notif_at", NOTIF_IVL_MS)) {
                    val tries = sp.getInt("perm_notif_runtime", 0)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && tries < 2) {
                        sp.edit().putInt("perm_notif_runtime", tries + 1).apply()
                        a.requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), PERM_REQUEST_NOTIF)
                    } else {
                        tell(a, "Για να βλέπεις τις εισερχόμενες κλήσεις: ενεργοποίησε τις ειδοποιήσεις του See2P")
                        openNotificationSettings(ctx)
                    }
                }
            }
            !callChannelOk(ctx) -> {
                if (due(now, sp, "perm_channel_at", CHANNEL_IVL_MS)) {
                    tell(a, "Οι ειδοποιήσεις «Κλήσεις» είναι σε σίγαση — ενεργοποίησε «Εμφάνιση στην οθόνη» / προτεραιότητα")
                    openCallChannel(ctx)
                }
            }
            !fullScreenOk(ctx) -> {
                if (due(now, sp, "perm_fsi_at", FSI_IVL_MS)) {
                    tell(a, "Ενεργοποίησε «Ειδοποιήσεις πλήρους οθόνης» για να βλέπεις τις κλήσεις με κλειδωμένη οθόνη")
                    openFullScreen(ctx)
                }
            }
            !Background.unrestricted(ctx) -> {
                if (due(now, sp, "asked_battery_at", BATTERY_IVL_MS)) {
                    Background.askBattery(ctx)
                }
            }
        }
    }

    /**
     * Whether [ivlMs] has elapsed since the timestamp saved under [key]. When it has, the
     * timestamp is set to [now] before returning true.
     */
    private fun due(now: Long, sp: SharedPreferences, key: String, ivlMs: Long): Boolean {
        // A missing key reads as 0, so the first check is due at once. If the stored time is later
        // than now, the step stays not due until now passes it by the interval.
        if (now - sp.getLong(key, 0L) < ivlMs) return false
        // The time is stored when the step is taken, not when it succeeds, so a dismissed page
        // still waits a full interval.
        sp.edit().putLong(key, now).apply()
        return true
    }

    /** Long Toast telling the user what to switch on. */
    private fun tell(a: Activity, msg: String) {
        Toast.makeText(a, msg, Toast.LENGTH_LONG).show()
    }

    private const val PERM_REQUEST_NOTIF = 71

    // Minimum spacing between nudges, per step.
    private const val NOTIF_IVL_MS: Long = 6L * 3_600_000   // 6h between Notifications nudges
    private const val CHANNEL_IVL_MS: Long = 12L * 3_600_000 // 12h between channel-mute nudges
    private const val FSI_IVL_MS: Long = 24L * 3_600_000    // 24h between full-screen-intent nudges
    private const val BATTERY_IVL_MS: Long = 24L * 3_600_000 // 24h between battery prompts
}
