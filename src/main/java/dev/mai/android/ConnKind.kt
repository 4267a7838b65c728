/*
 * Lists the ways a phone can reach its host, each with a stored id and a display label.
 */
package dev.mai.android

/** HOW this phone reaches the host. */
enum class ConnKind(val id: String, val label: String) {
    RELAY("relay", "mai relay"),
    TAILSCALE("tailscale", "Tailscale"),
    CLOUDFLARE("cloudflare", "Cloudflare Tunnel"),
    CUSTOM("custom", "Direct URL");
    companion object {
        /**
         * Any unmatched or null id falls back to CUSTOM, so of("vpn") returns CUSTOM.
         */
        fun of(id: String?): ConnKind = entries.firstOrNull { it.id == id } ?: CUSTOM
    }
}
