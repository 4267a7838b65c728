package dev.mai.android

import kotlin.math.max
import org.json.JSONObject

// The pure heart of the notifications: given one /feed body and what we were already
// showing, decide which alerts to post and which to cancel.
object FeedState {

    // One "needs you" alert for a session that is waiting.
    data class Waiting(val id: String, val title: String)

    // A shown-once event alert: a watched page changed, or a browser ask was made
    // or settled.
    // quiet = true marks a settle alert, which is filed without a ping.
    // url opens on tap instead of the deep link (watch alerts only); empty
    // otherwise — a watch session target that looks like a url is treated as one.
    data class Alert(
        val tag: String,
        val title: String,
        val body: String,
        val sid: String,
        val quiet: Boolean = false,
        val url: String = "",
    )

    // What to change: post these "needs you" alerts, cancel these no-longer-waiting
    // ids, cancel these event alerts by tag, and carry the posted set + seq forward.
    // cancelTags: alerts of browser asks that are no longer live.
    // asks: the browser ask keys still being shown.
    data class Step(
        val post: List<Waiting>,
        val cancel: List<String>,
        val posted: Set<String>,
        val since: Long,
        val alerts: List<Alert> = emptyList(),
        val cancelTags: List<String> = emptyList(),
        val asks: Set<String> = emptySet(),
    )

    // An event older than this (in seconds, by the server's "at" clock) when we first
    // see it is skipped instead of alerted. Reconciling cancels isn't gated.
    const val STALE_S = 15 * 60L

    // A watch target "url:<address>" is a page to open: http(s) only, with no spaces
    // or control characters. Anything else gives null.
    fun pageUrl(node: String): String? {
        // Callers rely on null for any node that isn't a url: target.
        if (!node.startsWith("url:")) return null
        val target = node.substring(4)
        return if ((target.startsWith("https://") || target.startsWith("http://")) &&
            target.all { it.code > 0x20 && it.code != 0x7f }) target else null
    }

    // What the events of one feed body add: alerts to show, alert tags to cancel,
    // and the browser asks still tracked afterwards.
    private class Events(val alerts: List<Alert>, val cancelTags: List<String>,
                         val asks: Set<String>)

    // o: the decoded feed object; asks: the browser ask keys we were showing.
    // The body's "browser_asks" lists the live asks (absent = unknown: asks are
    // carried forward, never canceled).
    private fun events(o: JSONObject, since: Long, asks: Set<String>): Events {
        val alerts = ArrayList<Alert>()
        val cancelTags = ArrayList<String>()
        /**
         * A copy, so the caller's set is left as it was.
         */
        val nextAsks = LinkedHashSet(asks)
        val now = o.optLong("at", 0L)
        val browserAsks = o.optJSONArray("browser_asks")?.let {
            (0 until it.length()).map(it::optString).filter(String::isNotEmpty).toSet()
        }
        val settled = HashSet<String>() // keys settled in this batch — no stale cancel for them
        val events = o.optJSONArray("events")
        /**
         * Since 0 means nothing has been handled yet, so the first body only sets the baseline seq
         * and alerts no past events.
         */
        if (since > 0 && events != null) {
            for (i in 0 until events.length()) {
                val e = events.optJSONObject(i) ?: continue
                // Events at or below since were handled by an earlier step, so a re-sent body
                // posts nothing twice.
                if (e.optLong("seq", 0L) <= since) continue
                val eventAt = e.optLong("at", 0L)
                // Needs both clocks; if either is missing or 0 the event is kept. Example: now
                // 2000, at 1000 gives 1000 > 900, so it is skipped.
                if (now > 0 && eventAt > 0 && now - eventAt > STALE_S) continue
                val sid = e.optString("id")
                val title = e.optString("title")
                when (e.optString("kind")) {
                    "watch" -> {
                        val project = e.optString("project")
                        val node = e.optString("node")
                        val url = pageUrl(node) ?: ""
                        // A url: target opens through url, so it gets no deep link even when
                        // pageUrl rejected it.
                        val deep = if (node.startsWith("url:")) "" else node
                        val what = when {
                            url.isNotEmpty() -> "the page"
                            deep.isNotEmpty() -> "the session"
                            else -> "mai"
                        }
                        alerts.add(Alert("watch:$sid",
                            title.ifEmpty { "A page you are watching changed" },
                            if (project.isNotEmpty()) "$project — tap to open $what"
                            else "Tap to open $what",
                            deep, false, url))
                    }

                    "browser" -> {
                        val key = e.optString("key")
                        if (key.isEmpty()) continue
                        val answer = e.optString("answer")
                        val who = title.ifEmpty { "A session" }
                        if (answer.isEmpty()) { // allow request — settles bask:<key>
                            // Without a browser_asks list the ask is taken as live;
                            // with one, only asks still listed there are alerted.
                            val servable = browserAsks == null || key in browserAsks
                            if (!servable) continue
                            val body = e.optString("text")
                                .ifEmpty { "It wants a site in your Chrome — allow it there" }
                            // Same tag as the later settle alert for this key, so one key maps to
                            // one tag.
                            alerts.add(Alert("bask:$key", "$who needs you in Chrome",
                                body, sid))
                            nextAsks.add(key)
                        } else if (key in nextAsks) { // settle — only for asks we showed
                            val text = e.optString("text")
                            alerts.add(Alert("bask:$key", who,
                                if (text.isNotEmpty()) text else answer, sid, true))
                            nextAsks.remove(key)
                            settled.add(key)
                        }
                    }
                }
            }
        }
        if (browserAsks != null) { // reconcile the tracked asks against the live list
            // Iterates over a snapshot because keys are removed from nextAsks inside the loop.
            for (key in nextAsks.toList()) {
                // A key settled in this batch already got its quiet settle alert under the same
                // bask: tag, so canceling it here would remove that alert in the same step.
                if (key !in browserAsks && key !in settled) {
                    cancelTags.add("bask:$key")
                    nextAsks.remove(key)
                }
            }
        }
        return Events(alerts, cancelTags, nextAsks)
    }

    // body: the /feed JSON. posted: ids we are currently showing. since: the seq we
    // have fully handled; only newer events are alerted.
    // asks: the browser ask keys we're showing.
    fun step(body: String, posted: Set<String>, since: Long,
             asks: Set<String> = emptySet()): Step {
        val o = try { JSONObject(body) } catch (e: Exception) {
            // An unparseable body has asked for nothing — returning an empty ask set
            // here would erase tracked asks. Carry them forward.
            return Step(emptyList(), emptyList(), posted, since, asks = asks)
        }
        val ev = events(o, since, asks)
        val arr = o.optJSONArray("waiting")
        // No waiting field: treating it as empty would cancel everything shown.
        // Keep the old view, advance only seq.
        if (arr == null) {
            return Step(
                emptyList(),
                emptyList(),
                posted,
                max(o.optLong("seq", since), since),
                ev.alerts,
                ev.cancelTags,
                ev.asks,
            )
        }

        val waiting = LinkedHashMap<String, String>()
        for (i in 0 until arr.length()) {
            val w = arr.optJSONObject(i) ?: continue
            val id = w.optString("id")
            if (id.isEmpty()) continue
            // On a duplicate id the last title wins, but the id keeps its first position.
            waiting[id] = w.optString("title").ifEmpty { "A session" }
        }

        // Only ids not already shown are posted, so a shown alert is not posted again.
        val post = waiting.entries
            .filter { it.key !in posted }
            .map { Waiting(it.key, it.value) }
        val cancel = posted.filter { it !in waiting.keys }
        // Never moves backward: a lower or missing seq keeps since.
        val nextSeq = max(o.optLong("seq", since), since)

        return Step(post, cancel, waiting.keys.toSet(), nextSeq, ev.alerts, ev.cancelTags, ev.asks)
    }

    // Stable notification id per session, offset by 1000.
    fun notifId(sessionId: String): Int =
        1000 + (sessionId.hashCode() and 0x0FFFFFFF)
}
