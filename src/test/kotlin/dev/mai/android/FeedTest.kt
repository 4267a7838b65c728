package dev.mai.android

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FeedTest {
    /**
     * Looked up on each use, so it reads the application of the current test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /** What the phone shows, by "tag#id". */
    private fun shown(): Map<String, Notification> =
        app.getSystemService(NotificationManager::class.java).activeNotifications.associate { "${it.tag ?: ""}#${it.id}" to it.notification }
    /**
     * The Intent a tap would fire, read from the notification's PendingIntent.
     */
    private fun tap(n: Notification?): Intent = shadowOf(n!!.contentIntent).savedIntent
    private fun text(n: Notification?, key: String) = n!!.extras.getCharSequence(key).toString()

    @Test
    fun theServiceTurnsTheMachinesFeedIntoNotifications() = StandIn("machine.js", "8481").use { m ->
        val url = m.line("direct")
        // Sent before the service starts, so this watch event is already in the past when the feed
        // is first read.
        m.send("watch s9 url:http://127.0.0.1:8481/old Old")
        m.line("seq 2")
        val home = Home()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val id = home.sync("saveConnection", JSONObject().put("url", url).put("acceptCleartext", true).toString()).getString("id")
        home.sync("openConnection", """{"id":"$id"}""")
        // Opening a connection starts the feed service. The test builds the service from that
        // started Intent and runs its first command itself.
        home.pumpUntil { shadowOf(app).peekNextStartedService() != null }
        val service = Robolectric.buildService(FeedService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        try {
            m.line("GET /api/feed")
            m.send("wait s1 Tidy the parser")
            m.send("watch s2 url:http://127.0.0.1:8481/w Changed")
            m.send("ask k1 s2 Notes")
            val s1 = "#${FeedState.notifId("s1")}"
            // Waiting sessions have no tag and an id from FeedState.notifId. Watch and ask
            // notifications are tagged by kind and name, and both use id 2.
            home.pumpUntil { shown().keys.containsAll(listOf(s1, "watch:s2#2", "bask:k1#2")) }
            assertFalse("a past event is not alerted", "watch:s9#2" in shown())
            tap(shown()[s1]).let {
                assertEquals(HomeActivity::class.java.name, it.component?.className)
                assertEquals("s1", it.getStringExtra("session"))
            }
            tap(shown()["watch:s2#2"]).let { assertEquals(Intent.ACTION_VIEW to "http://127.0.0.1:8481/w", it.action to it.dataString) }

            m.send("unwait s1")
            m.send("answer k1 allowed")
            // Unwaiting removes the session's notification, while answering an ask rewrites its
            // text in place.
            home.pumpUntil { s1 !in shown() && text(shown()["bask:k1#2"], Notification.EXTRA_TEXT) == "allowed" }
            // After it is answered, the ask notification is in the "silent" group.
            assertEquals("silent", shown()["bask:k1#2"]!!.group)

            m.send("wait s3 Write release notes")
            m.send("ask k2 s3 Notes")
            val s3 = "#${FeedState.notifId("s3")}"
            home.pumpUntil { shown().keys.containsAll(listOf(s3, "bask:k2#2")) }
            home.sync("deleteConnection", """{"id":"$id"}""")
            // Deleting the connection makes the service stop itself.
            home.pumpUntil { shadowOf(service.get()).isStoppedBySelf }
            assertFalse("what the gone connection showed is gone", shown().keys.any { it == s3 || it == "bask:k2#2" })
        } finally {
            // Runs even when an assertion fails, so the service is always destroyed.
            service.destroy()
        }
    }
}

class FeedStateTest {
    @Test
    fun staleEventsBadBodiesAndOldSeqsChangeNothingShown() {
        // One feed event of kind browser; only seq, at and key differ between events.
        fun ask(seq: Int, at: Int, key: String) = """{"seq":$seq,"at":$at,"kind":"browser","id":"s","key":"$key","text":"","answer":""}"""
        // The first ask is 16*60 = 960 older than the body's at of 5000; the second is only 10
        // older.
        val body = """{"seq":9,"at":5000,"waiting":[],"events":[${ask(8, 5000 - 16 * 60, "old")},${ask(9, 4990, "new")}]}"""
        // With since 7, both events are new by seq, so the old one is dropped by its age alone and
        // only bask:new is alerted.
        val s = FeedState.step(body, emptySet(), 7)
        assertEquals(listOf("bask:new"), s.alerts.map { it.tag })
        assertEquals(setOf("new"), s.asks)

        // A body that isn't JSON leaves the posted ids, since and asks exactly as they were passed
        // in.
        val bad = FeedState.step("<html>", setOf("s1"), 9, setOf("new"))
        assertEquals(Triple(setOf("s1"), 9L, setOf("new")), Triple(bad.posted, bad.since, bad.asks))

        // A body seq of 3 is below the known 9, so since stays 9 and even a fresh event raises no
        // alert.
        val old = FeedState.step("""{"seq":3,"waiting":[{"id":"s1"}],"events":[${ask(9, 0, "again")}]}""", setOf("s1"), 9, setOf("new"))
        assertEquals(9L, old.since)
        assertEquals(emptyList<FeedState.Alert>(), old.alerts)
    }
}
