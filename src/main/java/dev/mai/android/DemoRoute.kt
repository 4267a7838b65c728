/*
 * Holds the URL and asset rules for the offline demo. A request URL on the fixed demo host becomes
 * a path under the demo asset folder only if the manifest lists it. Navigations are sorted into
 * staying, leaving for an app screen, opening the privacy page outside the app, or being refused.
 * It keeps no state, so every result depends only on the arguments and these constants.
 */
package dev.mai.android

import org.json.JSONObject
import java.net.URI

object DemoRoute {
    const val HOST = "demo.mai.invalid"
    const val ORIGIN = "https://demo.mai.invalid"
    const val START_URL = "https://demo.mai.invalid/?embed=android&demo=1"
    const val ASSET_DIR = "demo"

    const val PRIVACY_URL = "https://vendor.example/privacy"

    sealed class Nav {
        object Stay : Nav()
        data class Leave(val screen: String) : Nav()
        data class Browser(val url: String) : Nav()
        object Refuse : Nav()
    }

    fun resolve(url: String, files: Set<String>): String? {
        val uri = try { URI(url) } catch (_: Exception) { return null }
        if (uri.scheme != "https" || uri.host != HOST || uri.port != -1) return null
        var path = uri.rawPath.orEmpty().ifEmpty { "/" }
        // Percent-encoded paths are refused rather than decoded, so a path is matched only in its
        // literal form.
        if (path.contains("%")) return null
        if (path == "/") path = "index.html"
        if (path.startsWith("/")) path = path.drop(1)
        return if (path in files) "$ASSET_DIR/$path" else null
    }

    /**
     * Takes the text after the last dot, case-insensitively; a name with no dot maps to
     * application/octet-stream.
     */
    fun mime(path: String): String = when (path.substringAfterLast('.', "").lowercase()) {
        "html" -> "text/html"
        "css" -> "text/css"
        "js", "mjs" -> "text/javascript"
        "json" -> "application/json"
        "svg" -> "image/svg+xml"
        "png" -> "image/png"
        "woff2" -> "font/woff2"
        "txt" -> "text/plain"
        "webmanifest" -> "application/manifest+json"
        else -> "application/octet-stream"
    }

    fun files(manifestJson: String): Set<String> = try {
        // Expects an object with a files array of objects, each with a path string. Any missing
        // key or wrong type gives an empty set.
        val arr = JSONObject(manifestJson).getJSONArray("files")
        (0 until arr.length()).map { arr.getJSONObject(it).getString("path") }.toSet()
    } catch (_: Exception) {
        emptySet()
    }

    fun navigate(url: String): Nav {
        if (url.startsWith("mai-app://")) {
            val target = url.removePrefix("mai-app://")
                .takeWhile { it != '/' && it != '?' && it != '#' }
                .lowercase()
            return Nav.Leave(if (target == "leave-demo") "" else target)
        }
        if (url == PRIVACY_URL || url == "$PRIVACY_URL/") return Nav.Browser(url)
        val uri = try { URI(url) } catch (_: Exception) { return Nav.Refuse }
        // Unlike resolve, this allows any port and path on the demo host.
        return if (uri.scheme == "https" && uri.host == HOST) Nav.Stay else Nav.Refuse
    }
}
