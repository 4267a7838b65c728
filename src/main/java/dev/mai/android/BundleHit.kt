package dev.mai.android

import java.net.URI
import org.json.JSONObject

/**
 * Decides whether a request can be answered from a locally shipped bundle
 * file, and reads the path → sha256 manifest of those files.
 */
object BundleHit {
    // Root-hashed assets only: the 16-hex group is a prefix of the file's sha256.
    private val HASHED =
        Regex("^/app/[A-Za-z0-9._-]+\\.([0-9a-f]{16})\\.[a-z0-9]+\$")

    /**
     * The local asset the request is byte-identical to, or null.
     *
     * ALL must hold; a miss is always the safe answer:
     *   - a GET,
     *   - same origin as [origin],
     *   - no query string,
     *   - the path is a hashed asset listed in [files] whose sha256 starts
     *     with the hash in the file name.
     */
    fun resolve(
        method: String,
        url: String,
        origin: String,
        files: Map<String, String>,
    ): String? {
        if (method != "GET" || origin.isEmpty()) return null
        val u = try { URI(url) } catch (_: Exception) { return null }
        // URI.port is -1 when absent.
        val httpsOrigin =
            u.scheme + "://" + u.host + if (u.port >= 0) ":${u.port}" else ""
        // The origin is compared as an exact string. An explicit default port such as ":443" does
        // not match an origin written without one, and the result is a miss.
        if (httpsOrigin != origin) return null
        // rawQuery, not query: `query` decodes %XX.
        if (u.rawQuery != null) return null
        // rawPath, not path: a decoded %2e%2e would slip a traversal in.
        val rawPath = u.rawPath ?: return null

        HASHED.find(rawPath)?.let { m ->
            val rel = rawPath.removePrefix("/")
            // The name's 16-hex hash must be a prefix of the listed sha256. A stale or renamed
            // file therefore misses rather than being served.
            files[rel]
                ?.takeIf { it.startsWith(m.groupValues[1]) }
                ?.let { return "demo/$rel" }
        }
        return null
    }

    /** path → sha256 from the manifest's `files` array; empty on any parse error. */
    fun manifest(json: String): Map<String, String> = try {
        val files = JSONObject(json).getJSONArray("files")
        (0 until files.length()).associate { i ->
            val entry = files.getJSONObject(i)
            // A missing path or sha256 throws, which empties the whole map. For duplicate paths
            // the last entry wins.
            entry.getString("path") to entry.getString("sha256")
        }
    } catch (_: Exception) {
        emptyMap()
    }
}
