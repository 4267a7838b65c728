package dev.mai.android

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Polls the active connection's feed in the foreground and posts or cancels notifications as
 * [FeedState.step] says. Stops when notifications are turned off or no connection is left.
 */
class FeedService : Service() {

    @Volatile private var running = false
    private val http = OkHttpClient.Builder().connectTimeout(8, TimeUnit.SECONDS).readTimeout(12, TimeUnit.SECONDS).build()
    private val nm by lazy { getSystemService(NotificationManager::class.java) }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        nm.createNotificationChannel(NotificationChannel(FEED, getString(R.string.feed_channel_name), NotificationManager.IMPORTANCE_HIGH)
            .apply { description = getString(R.string.feed_channel_desc) })
        nm.createNotificationChannel(NotificationChannel(SERVICE, getString(R.string.service_channel_name), NotificationManager.IMPORTANCE_MIN)
            .apply { description = getString(R.string.service_channel_desc) })
        val ongoing = NotificationCompat.Builder(this, SERVICE).setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(getString(R.string.service_channel_name)).setContentText(getString(R.string.service_channel_desc))
            .setOngoing(true).build()
        if (Build.VERSION.SDK_INT >= 29) startForeground(ONGOING_ID, ongoing, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        else startForeground(ONGOING_ID, ongoing)
        if (!running) {
            running = true
            Thread({ poll() }, "mai-feed").apply { isDaemon = true }.start()
        }
        return START_STICKY
    }

    override fun onDestroy() {
        running = false
        super.onDestroy()
    }

    private fun poll() {
        val store = ConnectionStore(this)
        var id = ""
        var step = FeedState.Step(emptyList(), emptyList(), emptySet(), 0L)
        while (running) {
            val conn = store.active()
            if (conn == null || !Prefs(this).notifyEnabled()) break
            // Another connection became active: what was shown belongs to the old one.
            if (conn.id != id) {
                clear(step)
                step = FeedState.Step(emptyList(), emptyList(), emptySet(), 0L)
                id = conn.id
            }
            val body = fetch(Tunnel.shared.baseUrlOrEmpty(conn), conn.token)
            if (body != null) {
                step = FeedState.step(body, step.posted, step.since, step.asks)
                show(step)
            }
            try { Thread.sleep(POLL_MS) } catch (_: InterruptedException) { break }
        }
        clear(step)
        running = false
        stopSelf()
    }

    /** Cancels what [s] still shows: the waiting sessions and the live browser asks. */
    private fun clear(s: FeedState.Step) {
        s.posted.forEach { nm.cancel(FeedState.notifId(it)) }
        s.asks.forEach { nm.cancel("bask:$it", ALERT_ID) }
    }

    /** The feed body, or null when the machine can't be reached or refuses. */
    private fun fetch(base: String, token: String): String? {
        if (base.isEmpty()) return null
        return try {
            http.newCall(Request.Builder().url("$base/api/feed").header("Authorization", "Bearer $token").build()).execute()
                .use { r -> if (r.isSuccessful) r.body?.string() else null }
        } catch (_: Exception) {
            null
        }
    }

    private fun show(s: FeedState.Step) {
        s.post.forEach { w ->
            nm.notify(FeedState.notifId(w.id), note(w.title, "Waiting for you — tap to open", openSession(w.id), false))
        }
        s.cancel.forEach { nm.cancel(FeedState.notifId(it)) }
        s.alerts.forEach { a ->
            val tap = if (a.url.isNotEmpty()) PendingIntent.getActivity(this, a.tag.hashCode(),
                Intent(Intent.ACTION_VIEW, Uri.parse(a.url)), PendingIntent.FLAG_IMMUTABLE) else openSession(a.sid)
            nm.notify(a.tag, ALERT_ID, note(a.title, a.body, tap, a.quiet))
        }
        s.cancelTags.forEach { nm.cancel(it, ALERT_ID) }
    }

    private fun note(title: String, text: String, tap: PendingIntent, quiet: Boolean): Notification =
        NotificationCompat.Builder(this, FEED).setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title).setContentText(text).setContentIntent(tap).setAutoCancel(true)
            .setSilent(quiet).build()

    /** HomeActivity on the active connection; the page gets the session id. */
    private fun openSession(sid: String): PendingIntent = PendingIntent.getActivity(this, sid.hashCode(),
        Intent(this, HomeActivity::class.java).putExtra("session", sid).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

    companion object {
        const val FEED = "feed"
        const val SERVICE = "service"
        const val ONGOING_ID = 1
        const val ALERT_ID = 2
        const val POLL_MS = 5_000L

        fun start(ctx: Context) = ContextCompat.startForegroundService(ctx, Intent(ctx, FeedService::class.java))
    }
}
