package dev.mai.android

import android.content.Context
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * AppGate — regular-app version gate, Android side.
 *
 * The manifest format:
 *   {"apps": {<distribution>: {"version": "x.y.z", "url": "https://…apk",
 *             "sha256": "<64 hex>", "notes": "…"}}}
 *
 * The math lives in pure functions; [refresh] is the only impure part and
 * FAILS OPEN — an unreachable manifest must never block the UI.
 * Cached for [REFRESH_EVERY_MS], force-able.
 */
object AppGate {
    const val MANIFEST_URL = "https://updates.example/manifest.json"
    const val PLAY_URL = "https://play.google.com/store/apps/details?id=YOUR_PLAY_APP_ID"

    private const val PREFS = "mai.appgate"
    private const val K_MANIFEST = "manifest"
    private const val K_FETCHED = "fetched_ms"
    private const val REFRESH_EVERY_MS = 15L * 60L * 1000L

    private val http = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    data class Decision(
        val blocked: Boolean,
        val required: String = "",
        val url: String = "",
        val sha256: String = "",
        val notes: String = "",
        val why: String = "",
    )

    /** The distribution id this install reports itself as. */
    fun distribution(): String = "android-sideload"

    /**
     * Pure decision. A manifest that is missing, broken, or lacks an entry
     * for [distribution] ALLOWS — a gate must never lock people out on its
     * own failure. Only a valid, strictly-newer required version blocks.
     */
    fun decide(manifestJson: String, distribution: String, installed: String): Decision {
        val root = try { JSONObject(manifestJson) } catch (_: Exception) {
            return Decision(false, why = "manifest is not JSON")
        }
        val apps = root.optJSONObject("apps") ?: return Decision(false, why = "manifest has no apps")
        val entry = apps.optJSONObject(distribution)
            ?: return Decision(false, why = "nothing published for $distribution")
        val required = entry.optString("version", "")
        val reqParts = core(required) ?: return Decision(false, why = "unreadable required version")
        val instParts = core(installed) ?: return Decision(false, why = "unreadable installed version")
        // Allows when the required version is equal or older. The comparison is numeric per part,
        // so required 1.0.7 against installed 1.0.10 compares 7 < 10 and allows.
        if (compare(reqParts, instParts) <= 0) {
            return Decision(false, why = "$installed is current")
        }
        // A non-https link is blanked rather than unblocking. The gate still blocks but offers no
        // download URL.
        val url = entry.optString("url", "").let { if (it.startsWith("https://")) it else "" }
        // Lowercased before the check, so uppercase hex passes. Anything other than exactly 64 hex
        // digits becomes "", and the block still stands.
        val sha = entry.optString("sha256", "").lowercase()
            .takeIf { it.length == 64 && it.all { c -> c in '0'..'9' || c in 'a'..'f' } } ?: ""
        return Decision(
            blocked = true,
            required = reqParts.joinToString("."),
            url = url,
            sha256 = sha,
            notes = entry.optString("notes", ""),
        )
    }

    /** "1.0.7", "v1.0.7", "1.0.7-beta.1" → [1,0,7]. Null on anything else. */
    private fun core(s: String): List<Int>? {
        // Pre-release and build suffixes are dropped, so "1.0.7-beta.1" counts as 1.0.7 and cannot
        // block an installed 1.0.7.
        val trimmed = s.removePrefix("v").removePrefix("V").substringBefore('-').substringBefore('+')
        val parts = trimmed.split('.')
        if (parts.size != 3) return null
        // The `return null` exits core itself. One non-numeric, negative or Int-overflowing part
        // rejects the whole version.
        return parts.map { it.toIntOrNull()?.takeIf { n -> n >= 0 } ?: return null }
    }

    /** >0 if a is newer, 0 if equal, <0 if older. */
    private fun compare(a: List<Int>, b: List<Int>): Int {
        // Safe to index 0..2 because core only returns exactly three parts.
        for (i in 0..2) if (a[i] != b[i]) return a[i].compareTo(b[i])
        return 0
    }

    /**
     * A null versionName or a lookup failure gives "". decide then treats it as unreadable and
     * allows.
     */
    fun installedVersion(ctx: Context): String = try {
        ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: ""
    } catch (_: Exception) { "" }

    /** Evaluate against the last-known manifest. Never touches the network. */
    fun current(ctx: Context): Decision {
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val cached = prefs.getString(K_MANIFEST, "") ?: ""
        if (cached.isEmpty()) return Decision(false, why = "never checked")
        return decide(cached, distribution(), installedVersion(ctx))
    }

    /**
     * Fetch + evaluate (cached [REFRESH_EVERY_MS] unless [force]).
     * FAILS OPEN: any network/parse error keeps the last cache and, failing
     * that, evaluates as "allowed".
     */
    fun refresh(ctx: Context, force: Boolean = false): Decision {
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A missing timestamp reads as 0, so the first call always fetches. A stored time in the
        // future, such as after the clock moved back, counts as fresh.
        val fresh = System.currentTimeMillis() - prefs.getLong(K_FETCHED, 0L) < REFRESH_EVERY_MS
        if (!force && fresh) return current(ctx)
        try {
            // execute() is synchronous, so this call blocks for up to the connect and read
            // timeouts.
            http.newCall(
                Request.Builder().url(MANIFEST_URL)
                    .header("Cache-Control", "no-cache").build()
            ).execute().use { resp ->
                val body = if (resp.isSuccessful) resp.body?.string().orEmpty() else ""
                // Only a successful, non-empty body that parses as JSON replaces the cache. The
                // timestamp is written only then, so after a failure the next call fetches again.
                if (body.isNotEmpty() && runCatching { JSONObject(body) }.isSuccess) {
                    prefs.edit()
                        .putString(K_MANIFEST, body)
                        .putLong(K_FETCHED, System.currentTimeMillis())
                        .apply()
                }
            }
        } catch (_: Exception) { /* fail open — use cache below */ }
        return current(ctx)
    }

    /** The decision as JSON. `selfUpdate` is always true. */
    fun toJson(d: Decision, ctx: Context): JSONObject {
        return JSONObject()
            .put("blocked", d.blocked)
            .put("required", d.required)
            .put("installed", installedVersion(ctx))
            .put("url", d.url)
            .put("notes", d.notes)
            .put("why", d.why)
            .put("selfUpdate", true)
    }
}
