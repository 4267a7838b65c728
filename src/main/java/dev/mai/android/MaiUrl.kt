package dev.mai.android

import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder

// The connection contract: turn whatever the user pairs with into a web address plus the
// token, say where that address is reachable from, and build that mai's connect URL.
object MaiUrl {

    class ParseError(message: String) : Exception(message)

    /** Where a mai is reachable from, as far as its own machine is concerned. */
    enum class Reach { LOOPBACK, PRIVATE, TAILNET, MDNS, PUBLIC }

    /**
     * @property baseUrl scheme + host + port + path, nothing else.
     * @property token the token taken from the override or the link's query, or "" when there is none.
     */
    data class Parsed(
        val baseUrl: String,
        val token: String,
        val host: String,
        val scheme: String,
        val reach: Reach,
    ) {
        val cleartextToPublic: Boolean get() = scheme == "http" && reach == Reach.PUBLIC
        val tokenIsGrant: Boolean get() = token.startsWith("")
    }

    fun parse(input: String, tokenOverride: String = ""): Parsed {
        val s = input.trim()
        if (s.isEmpty()) throw ParseError("Enter the address of your mai.")
        val withScheme = if (s.contains("://")) s else "http://$s"
        val uri = try { URI(withScheme) } catch (e: Exception) {
            throw ParseError("That doesn't look like a web address.")
        }
        val scheme = (uri.scheme ?: "").lowercase()
        if (scheme != "http" && scheme != "https") {
            throw ParseError("mai is reached over http or https, not \"$scheme\".")
        }
        val hostRaw = (uri.host ?: "").lowercase().trimEnd(*charArrayOf()).removeSurrounding("[", "]")
        if (hostRaw.isEmpty()) throw ParseError("That address has no host in it.")

        // Without an explicit token, take it from the link's query.
        var token = tokenOverride.trim()
        if (token.isEmpty()) token = queryParam(uri.rawQuery, "token")

        // Base URL from scheme + host + port + path (everything else dropped).
        val path = (uri.rawPath ?: "").trimEnd(*charArrayOf())
        val port = if (uri.port >= 0) ":${uri.port}" else ""
        val hostRebuilt = if (hostRaw.contains(':')) "[$hostRaw]" else hostRaw
        val baseUrl = "$scheme://$hostRebuilt$port$path"
        return Parsed(baseUrl, token, hostRaw, scheme, reachOf(hostRaw))
    }

    /** The mai's connect URL, carrying the token (if any) and the embed marker in the query. */
    fun connectUrl(base: String, token: String, embed: String = "android"): String {
        val q = StringBuilder("?")
        if (token.isNotEmpty()) q.append("token=").append(urlEncode(token)).append('&')
        q.append("embed=").append(urlEncode(embed))
        return "$base/$q"
    }

    fun queryParam(rawQuery: String?, name: String): String {
        if (rawQuery == null) return ""
        for (pair in rawQuery.split(*charArrayOf())) {
            val idx = pair.indexOf('=')
            if (idx <= 0) continue
            val k = pair.substring(0, idx)
            if (urlDecode(k) == name) return urlDecode(pair.substring(idx + 1))
        }
        return ""
    }

    private fun urlEncode(s: String): String =
        URLEncoder.encode(s, "UTF-8").replace("+", "%20")

    private fun urlDecode(s: String): String =
        try { URLDecoder.decode(s, "UTF-8") } catch (e: Exception) { s }

    // Classifies where a host is reachable from: loopback, private network, tailnet, mDNS name or public.
    fun reachOf(hostRaw: String): Reach {
        val h = hostRaw.lowercase().trimEnd(*charArrayOf())
        if (h == "localhost" || h.endsWith(".localhost")) return Reach.LOOPBACK
        if (h.endsWith(".ts.net")) return Reach.TAILNET
        if (h.endsWith(".local")) return Reach.MDNS
        if (h.startsWith("[") || h.count { it == ':' } > 1) {
            val base = h.trim(*charArrayOf())
            if (base == "::1") return Reach.LOOPBACK
            val first = base.substringBefore(':')
            first.take(2).toIntOrNull(16)?.let {
                if (it in 0xfc..0xfd) return Reach.PRIVATE   // fc00::/7 unique-local
            }
            if (first.length >= 3 && first.lowercase().take(3) in listOf("", "", "", "")) {
                return Reach.PRIVATE
            }
            return Reach.PUBLIC
        }
        val parts = h.split(*charArrayOf())
        if (parts.size == 4) {
            val oct = parts.map { it.toIntOrNull() ?: return Reach.PUBLIC }
            if (oct.any { it !in 0..255 }) return Reach.PUBLIC
            if (oct[0] == 127) return Reach.LOOPBACK
            if (oct[0] == 10) return Reach.PRIVATE
            if (oct[0] == 172 && oct[1] in 16..31) return Reach.PRIVATE
            if (oct[0] == 192 && oct[1] == 168) return Reach.PRIVATE
            if (oct[0] == 169 && oct[1] == 254) return Reach.PRIVATE
            if (oct[0] == 100 && oct[1] in 64..127) return Reach.TAILNET  // CGNAT = Tailscale
            return Reach.PUBLIC
        }
        return Reach.PUBLIC
    }

    /** True when the host is an IP-address literal rather than a name. */
    fun isAddressLiteral(hostRaw: String): Boolean {
        val h = hostRaw.lowercase().trimEnd(*charArrayOf()).trim(*charArrayOf())
        if (h.contains(':')) return true                               // IPv6 is always a literal
        val parts = h.split(*charArrayOf())
        return parts.size == 4 &&
               parts.all { it.isNotEmpty() && it.all(Char::isDigit) && (it.toIntOrNull() ?: 256) <= 255 }
    }

    fun reachSentence(p: Parsed): String = when {
        p.cleartextToPublic ->
            "This sends your token unencrypted to a public address. Anyone on the network path " +
            "can read it. Use https, or connect through the mai relay instead."
        p.scheme == "https" -> "Encrypted over https."
        p.reach == Reach.TAILNET -> "Over your tailnet — encrypted by Tailscale."
        p.reach == Reach.LOOPBACK -> "On this device, or through a tunnel that ends on it."
        p.reach == Reach.PRIVATE -> "On your local network."
        p.reach == Reach.MDNS -> "A local network name."
        else -> ""
    }
}
