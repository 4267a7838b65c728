package dev.mai.android

import org.json.JSONObject

/**
 * One saved way to reach a particular MAI agent.
 */
data class Connection(
    val id: String,
    val label: String,
    val kind: ConnKind,
    val baseUrl: String,
    val token: String,
    val createdMs: Long = System.currentTimeMillis(),
    val lastUsedMs: Long = 0,
    /**
     * Non-null when this connection is reached through a relay tunnel
     * instead of a directly-reachable [baseUrl]; null for every
     * directly-reachable connection.
     */
    val route: RelayRoute? = null,
    /**
     * The grant id this connection can be revoked by; empty when there is
     * none (older stored connections load as "").
     */
    val grantId: String = "",
) {
    /**
     * True exactly when a relay route is stored; baseUrl is then not reached directly.
     */
    val needsTunnel: Boolean get() = route != null

    /** The authenticated connect URL for the connection's own base URL. */
    fun connectUrl(): String = MaiUrl.connectUrl(baseUrl, token)

    /** The connect URL with the base URL replaced by [resolvedBase]. */
    fun connectUrl(resolvedBase: String): String = MaiUrl.connectUrl(resolvedBase, token)

    /** Display-safe JSON: the token is only described, never included. */
    fun toSafeJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("label", label)
        .put("kind", kind.id)
        .put("baseUrl", baseUrl)
        .put("reach", MaiUrl.reachOf(hostOf()).name.lowercase())
        .put("tokenIsGrant", token.startsWith("ac_"))
        .put("hasToken", token.isNotEmpty())
        .put("createdMs", createdMs)
        .put("lastUsedMs", lastUsedMs)
        .put("viaRelay", route != null)
        // Relay host only, never the route's secret.
        .put("via", route?.relayHost ?: "")
        .put("canRevoke", grantId.isNotEmpty())

    /**
     * An unparseable baseUrl yields an empty host, so toSafeJson never throws on a bad URL.
     */
    private fun hostOf(): String = try {
        MaiUrl.parse(baseUrl).host
    } catch (e: Exception) {
        ""
    }

    /** The only serialization that includes the token — for the sealed
     *  local store, never for display. */
    fun toStoredJson(): JSONObject = toSafeJson()
        .put("token", token)
        // An absent route is stored as an empty object.
        .put("route", route?.toJson() ?: JSONObject())
        .put("grantId", grantId)

    companion object {
        // Missing fields fall back to defaults. A row without createdMs gets the load time, so it
        // counts as newly created on every read, which affects the fallback in
        // ConnectionStore.active().
        fun fromStoredJson(o: JSONObject): Connection = Connection(
            id = o.optString("id"),
            label = o.optString("label"),
            kind = ConnKind.of(o.optString("kind")),
            baseUrl = o.optString("baseUrl"),
            token = o.optString("token"),
            createdMs = o.optLong("createdMs", System.currentTimeMillis()),
            lastUsedMs = o.optLong("lastUsedMs", 0),
            route = RelayRoute.fromJson(o.optJSONObject("route")),
            // Absent → "", the same as a connection without a grant.
            grantId = o.optString("grantId", ""),
        )
    }
}
