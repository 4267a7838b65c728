package dev.mai.android

import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLException
import okhttp3.ConnectionPool
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Plain-language connection tests.
 *
 * This turns one probe into one sentence that names the layer that failed,
 * plus a next step for the user.
 */
object Probe {

    data class Result(
        val ok: Boolean,
        /** One short sentence naming what went wrong (or that it worked). */
        val headline: String,
        /** The next step, for someone who is not a network engineer. */
        val detail: String,
        val version: String = "",
        /** True when mai answered but refused the token. */
        val authFailed: Boolean = false,
    ) {
        fun toJson(): JSONObject =
            JSONObject().put("ok", ok).put("headline", headline)
                .put("detail", detail).put("version", version)
                .put("authFailed", authFailed)
    }

    /**
     * True when the response came from a Cloudflare Access login rather than
     * from mai. That is not a mai failure — the user has to sign in, which
     * this test cannot do for them.
     */
    fun accessWall(finalUrl: String, location: String?, body: String): Boolean {
        // Only the first 4000 characters of the body are scanned, and matching ignores case.
        val tell = "$finalUrl ${location.orEmpty()} ${body.take(4000)}".lowercase()
        return "cloudflareaccess.com" in tell || "/cdn-cgi/access/" in tell
    }

    /**
     * Two calls, and they are not interchangeable:
     * `/api/version` proves we reached something; `/api/tabs` proves it is mai
     * and that the token works. The JSON shape is checked because a proxy
     * that answers every path with a login page or a blank 200 would pass
     * any status-code test.
     */
    fun test(baseUrl: String, token: String): Result {
        var version = ""

        // Any exception while sending is turned into a sentence and ends the test before the
        // second call.
        val resp = try {
            client.newCall(Request.Builder().url("$baseUrl/api/version").get().build()).execute()
        } catch (t: Exception) {
            return transportFailure(t, baseUrl)
        }
        resp.use { r ->
            val contentType = r.header("content-type").orEmpty()
            // A failed body read becomes an empty string, so the checks below still run on
            // something.
            val body = try { r.body?.string().orEmpty() } catch (e: Exception) { "" }
            // The Access check runs before the HTML check, because an Access login page is HTML
            // too and would otherwise be reported as "isn't mai". The URL is the last request
            // after any redirects were followed.
            if (accessWall(r.request.url.toString(), r.header("location"), body)) {
                return Result(
                    false,
                    "This address is behind a Cloudflare Access login",
                    "That is fine — open this connection and sign in to Cloudflare, and the app keeps that login inside itself for every request after. This test cannot sign in for you, so it stops here.",
                )
            }
            // This runs before the status check, so a portal page served with an error code still
            // gets the "isn't mai" sentence.
            if ("text/html" in contentType || body.trimStart().startsWith("<")) {
                return Result(
                    false,
                    "Something answered, but it isn't mai",
                    "It sent back a web page. That is usually a router login page, a hotel wifi portal, or a proxy pointing at the wrong service.",
                )
            }
            if (!r.isSuccessful) {
                return Result(false, "That address answered with an error",
                    "HTTP ${r.code}. If a proxy sits in front of mai, check it is forwarding to mai's port.")
            }
            // Set only once the reply passed every check above, and capped at 32 characters.
            version = body.trim().take(32)
        }

        val authResp = try {
            client.newCall(
                Request.Builder()
                    .url("$baseUrl/api/tabs")
                    .header("Authorization", "Bearer $token")
                    .get().build(),
            ).execute()
        } catch (t: Exception) {
            return transportFailure(t, baseUrl)
        }
        // `use` closes the response on every return path inside.
        return authResp.use { r ->
            when (r.code) {
                // Auth refusal is checked before the generic status check, so it carries
                // `authFailed` and the version already read.
                401, 403 -> return Result(
                    false,
                    "mai is there, but it refused this token",
                    "The token may have been revoked, or mai's token may have been rotated. Open Settings → Remote on your machine and grant this device access again.",
                    version = version, authFailed = true,
                )
                404 -> return Result(
                    false,
                    "Something answered, but it isn't mai",
                    "It has no /api/tabs. Check the port — mai picks a free one at setup, so it is not always 8420.",
                )
            }
            if (!r.isSuccessful) {
                return Result(false, "mai answered with an error",
                    "HTTP ${r.code} from /api/tabs.", version = version)
            }
            val body = try { r.body?.string().orEmpty() } catch (e: Exception) { "" }
            // Null when the body is not a JSON object or has no `tabs` array, so a blank 200 lands
            // on the "isn't mai" result.
            val tabs = (try { JSONObject(body).optJSONArray("tabs") } catch (e: Exception) { null })
                ?: return Result(
                    false,
                    "Something answered, but it isn't mai",
                    "The reply didn't look like mai's. Check the port — mai picks a free one at setup, so it is not always 8420.",
                    version = version,
                )
            // For example 0 gives "No sessions open yet.", 1 gives "1 session." and 3 gives "3
            // sessions."
            val sessions = tabs.length()
            Result(true, "Connected",
                if (sessions == 0) "mai is reachable and the token works. No sessions open yet."
                else "mai is reachable and the token works. $sessions ${if (sessions == 1) "session" else "sessions"}.",
                version = version)
        }
    }

    private fun transportFailure(t: Exception, baseUrl: String): Result {
        // If the URL does not parse, the whole base URL stands in as the host so the sentence
        // still names something.
        val host = try { MaiUrl.parse(baseUrl).host } catch (e: Exception) { baseUrl }
        val reach = MaiUrl.reachOf(host)
        val literal = MaiUrl.isAddressLiteral(host)
        return when {
            t is UnknownHostException -> Result(false,
                "Can't find “$host”",
                when (reach) {
                    MaiUrl.Reach.TAILNET -> "That is a tailnet name. Check Tailscale is connected on this phone, and that MagicDNS is on."
                    MaiUrl.Reach.MDNS -> "Local network names only resolve on the same wifi. Try the machine's IP address instead."
                    else -> "DNS didn't resolve that name. Check the spelling, or use the IP address."
                })
            t is ConnectException -> Result(false,
                "Nothing is listening at $host",
                "Reached the machine, but the port was closed. Check mai is running (“mai url” prints the address it is on) and that the port matches.")
            t is SocketTimeoutException -> Result(false,
                "No answer from $host",
                when (reach) {
                    MaiUrl.Reach.TAILNET -> "That is a Tailscale address, but nothing answered. Check Tailscale is switched on here, and that the machine is awake."
                    else -> if (literal) "Nothing replied at that address — usually a firewall, or the machine is on a different network to this phone."
                            else "The name resolved but nothing replied — usually a firewall, or the machine is on a different network to this phone."
                })
            t is SSLException -> Result(false,
                "The secure connection failed",
                "The certificate wasn't accepted. If this is a self-signed proxy, connect through the mai relay instead.")
            else -> Result(false, "Couldn't reach $host", t.message ?: t.javaClass.simpleName)
        }
    }

    /**
     * Short, bounded timeouts (connect 6s, read 8s, whole call 12s) so a
     * probe against an unreachable host fails quickly instead of hanging.
     */
    private val client: OkHttpClient by lazy {
        // Retries are off, so each call fails once within its own timeouts. Two calls can take up
        // to about 24 seconds in the worst case.
        OkHttpClient.Builder()
            .connectTimeout(6, TimeUnit.SECONDS)
            .readTimeout(8, TimeUnit.SECONDS)
            .callTimeout(12, TimeUnit.SECONDS)
            .retryOnConnectionFailure(false)
            // No idle connection is kept: a server drops its idle ones on its own clock, and with
            // retries off the next test would fail on the dropped one.
            .connectionPool(ConnectionPool(0, 1, TimeUnit.SECONDS))
            .build()
    }
}
