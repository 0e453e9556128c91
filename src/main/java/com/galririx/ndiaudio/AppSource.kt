package com.galririx.ndiaudio

import android.app.AppOpsManager
import android.app.NotificationManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.media.session.MediaController
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.provider.Settings

/**
 * Individuazione dell'app sorgente.
 *
 *  - MediaSession attive (richiede l'accesso alle notifiche per [AppSourceService]).
 *  - Eventi di resume da UsageStatsManager.queryEvents (richiede l'accesso
 *    all'utilizzo delle app).
 *  - Risoluzione package → label, icona e uid via PackageManager.
 */
object AppSource {

    /** Package, label e icona di un'app. */
    data class Info(val pkg: String, val label: String, val icon: Drawable?)

    private fun component(ctx: Context) = ComponentName(ctx, AppSourceService::class.java)

    fun hasAccess(ctx: Context): Boolean {
        val mgr = ctx.getSystemService(NotificationManager::class.java) ?: return false
        return mgr.isNotificationListenerAccessGranted(component(ctx))
    }

    fun settings(): Intent = Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)

    /**
     * Without notification listener access getActiveSessions throws a SecurityException, so any
     * failure here yields an empty list instead of propagating.
     */
    private fun sessions(ctx: Context): List<MediaController> = runCatching {
        val msm = ctx.getSystemService(MediaSessionManager::class.java) ?: return emptyList()
        msm.getActiveSessions(component(ctx))
    }.getOrDefault(emptyList())

    /**
     * Package della sessione in riproduzione, altrimenti della prima sessione attiva.
     */
    fun currentPackage(ctx: Context): String? {
        val active = sessions(ctx)
        // A playing session wins over paused ones. Otherwise the first active session is used, and
        // the result is null when there are none.
        val chosen = active.firstOrNull { it.playbackState?.state == PlaybackState.STATE_PLAYING }
            ?: active.firstOrNull()
        return chosen?.packageName
    }

    /** Controller della sessione del package indicato. */
    fun controller(ctx: Context, pkg: String): MediaController? =
        sessions(ctx).firstOrNull { it.packageName == pkg }

    /**
     * Label + icon dell'app. Se il package non è installato la label è il package;
     * null se pkg è vuoto o per altri errori.
     */
    fun infoFor(ctx: Context, pkg: String): Info? {
        if (pkg.isEmpty()) return null
        val pm = ctx.packageManager
        return runCatching {
            val appInfo = pm.getApplicationInfo(pkg, 0)
            Info(pkg, pm.getApplicationLabel(appInfo).toString(), pm.getApplicationIcon(appInfo))
        }.getOrElse {
            // An uninstalled package still gets an Info, with the package name as label and no
            // icon. Any other failure gives null.
            if (it is PackageManager.NameNotFoundException) Info(pkg, pkg, null) else null
        }
    }

    // ── UsageStats (activity-based resume source) ──────────────────────────

    /** true se l'utente ha concesso PACKAGE_USAGE_STATS in Settings. */
    fun hasUsageAccess(ctx: Context): Boolean {
        val appOps = ctx.getSystemService(AppOpsManager::class.java) ?: return false
        return runCatching {
            @Suppress("DEPRECATION")
            appOps.unsafeCheckOpNoThrow(
                AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(),
                ctx.packageName,
            ) == AppOpsManager.MODE_ALLOWED
        }.getOrDefault(false)
    }

    /**
     * Ultima app portata in primo piano (evento di resume) tra [sinceMs] e [untilMs],
     * esclusi i launcher, questa app e la System UI.
     *
     * @param sinceMs  inizio della finestra di ricerca degli eventi (ms epoch).
     * @param untilMs  fine della finestra (ms epoch).
     */
    fun chosenApp(ctx: Context, sinceMs: Long, untilMs: Long): Info? {
        val us = ctx.getSystemService(UsageStatsManager::class.java) ?: return null
        // If the query throws or returns null, there is no chosen app.
        val events = runCatching {
            us.queryEvents(sinceMs, untilMs)
        }.getOrNull() ?: return null
        // Every package answering the HOME intent counts as a launcher, so going back to the home
        // screen never counts as picking an app.
        val launchers = ctx.packageManager.queryIntentActivities(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), 0
        ).map { it.activityInfo.packageName }
        val excluded = launchers.toSet() + ctx.packageName + "com.android.systemui"
        // Events are read lazily in query order, and chosenPackage keeps the last non-excluded
        // one. That is the most recent resume in the window.
        val resumed = chosenPackage(sequence {
            // A single Event instance is refilled by every getNextEvent call.
            val ev = UsageEvents.Event()
            while (events.hasNextEvent()) {
                events.getNextEvent(ev)
                if (ev.eventType == UsageEvents.Event.ACTIVITY_RESUMED) {
                    val pkg = ev.packageName ?: continue
                    yield(pkg)
                }
            }
        }, excluded)
        return resumed?.let { infoFor(ctx, it) }
    }

    fun usageSettings(): Intent = Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)

    /**
     * UID del package; -1 se pkg è vuoto o la lookup fallisce.
     */
    fun uidOf(ctx: Context, pkg: String): Int {
        if (pkg.isEmpty()) return -1
        // Any lookup failure, including a package that is not installed, gives -1.
        return runCatching { ctx.packageManager.getApplicationInfo(pkg, 0).uid }.getOrElse { -1 }
    }
}

/**
 * Ultimo package resume non escluso, null se non ce n'è.
 */
fun chosenPackage(resumedPackages: Sequence<String>, excludedPackages: Set<String>): String? =
    resumedPackages.filter { it !in excludedPackages }.lastOrNull()
