package dev.mai.android

import java.net.URI
import java.util.Base64
import org.json.JSONObject

/**
 * The relay route that reaches one cell: the relay, the room on that relay,
 * and the origin material to pin — its fingerprint, the full public key behind
 * that fingerprint, and its signed tunnel key with an expiry.
 */
data class RelayRoute(
    val relayHost: String,
    val relayPort: Int,
    val relayTls: Boolean,
    val roomId: String,
    val originFp: String,
    val originKey: String,
    val originDh: String,
    val originDhExp: Long,
    val originDhSig: String,
    /** 0 when the link carried no web port. */
    val webPort: Int = 0,
) {
    /** Null when the route is whole; otherwise a plain reason the caller can
     *  show without interpreting it. */
    fun problem(): String? = when {
        relayHost.isEmpty() -> "Your mai did not say which relay to use."
        relayPort !in 1..65535 -> "The relay port your mai sent is not a port."
        roomId.isEmpty() -> "Your mai did not say which room to join on the relay."
        originFp.isEmpty() -> "Your mai did not send a fingerprint to pin."
        originKey.isEmpty() -> "Your mai did not send the key its fingerprint names, so nothing can be checked against it."
        // The tunnel key must be exactly 64 characters; any other length is refused here, before
        // it is decoded.
        originDh.length != 64 -> "Your mai did not send a usable tunnel key."
        originDhSig.isEmpty() -> "Your mai did not sign its tunnel key. Update mai on that machine and pair again."
        else -> null
    }

    /**
     * The pinned cell static key, derived off the public blob: the blob must hash to
     * the fingerprint we trust, the tunnel key must not have expired, and its signature
     * must verify against the blob's key. Null = refuses.
     */
    fun pinnedStatic(nowMs: Long): ByteArray? {
        // Run the field checks first so that empty or out-of-range fields never reach decoding.
        if (problem() != null) return null
        val blob = try {
            Base64.getDecoder().decode(originKey)
        } catch (_: Exception) {
            return null
        }
        // The blob's key is trusted only because the blob hashes to the pinned fingerprint. This
        // check must come before the key is used to verify anything.
        if (TunnelWire.fingerprintOfBlob(blob) != originFp) return null
        val pub = TunnelWire.publicKeyFromBlob(blob) ?: return null
        val dh = try {
            TunnelWire.unhex(originDh)
        } catch (_: Exception) {
            return null
        }
        // A zero expiry is what fromJson and fromBlob leave when the field is absent, so a missing
        // expiry counts as expired. A key is also refused at its exact expiry instant.
        if (originDhExp <= 0 || originDhExp <= nowMs) return null
        // The signature covers the key blob, the tunnel key and the expiry together, so changing
        // any one of them makes verification fail.
        val binding = TunnelWire.bindingHash(originKey, dh, originDhExp)
        if (!TunnelWire.verifyHex(pub, binding, originDhSig)) return null
        return dh
    }

    fun toJson(): JSONObject = JSONObject()
        .put("relayHost", relayHost).put("relayPort", relayPort).put("relayTls", relayTls)
        .put("roomId", roomId).put("originFp", originFp).put("originKey", originKey)
        .put("originDh", originDh).put("originDhExp", originDhExp).put("originDhSig", originDhSig)
        .put("webPort", webPort)

    companion object {
        /** From the fields [toJson] writes. */
        fun fromJson(json: JSONObject?): RelayRoute? {
            // An empty object gives null rather than a route made of defaults.
            if (json == null || json.length() == 0) return null
            return RelayRoute(
                relayHost = json.optString("relayHost", ""),
                relayPort = json.optInt("relayPort", 0),
                relayTls = json.optBoolean("relayTls", true),
                roomId = json.optString("roomId", ""),
                originFp = json.optString("originFp", ""),
                originKey = json.optString("originKey", ""),
                originDh = json.optString("originDh", ""),
                originDhExp = json.optLong("originDhExp", 0L),
                originDhSig = json.optString("originDhSig", ""),
                webPort = json.optInt("webPort", 0),
            )
        }

        /**
         * From an invite link plus its enrolment origin. Only `wss` relays with a host
         * are accepted; the port defaults to 443.
         */
        fun fromLink(link: Gateway.Link, origin: GatewayEnrol.Origin): RelayRoute? {
            val url = runCatching { URI(link.relay) }.getOrNull()
            // Only wss is accepted; ws, other schemes and host-less URIs give null.
            if (url == null || url.scheme != "wss" || url.host.isNullOrEmpty()) return null
            // Links carry no web port here, so webPort stays 0.
            return RelayRoute(
                relayHost = url.host,
                relayPort = if (url.port > 0) url.port else 443,
                relayTls = true,
                roomId = link.room,
                originFp = link.hostFp,
                originKey = origin.key,
                originDh = origin.dh,
                originDhExp = origin.exp,
                originDhSig = origin.sig,
            )
        }

        /** From a blob's snake_case fields. */
        fun fromBlob(blob: JSONObject): RelayRoute = RelayRoute(
            relayHost = blob.optString("relay_host", ""),
            relayPort = blob.optInt("relay_port", 0),
            relayTls = blob.optBoolean("relay_tls", true),
            roomId = blob.optString("room_id", ""),
            originFp = blob.optString("origin_fp", ""),
            originKey = blob.optString("origin_key", ""),
            originDh = blob.optString("origin_dh", ""),
            originDhExp = blob.optLong("origin_dh_exp", 0L),
            originDhSig = blob.optString("origin_dh_sig", ""),
            webPort = blob.optInt("web_port", 0),
        )
    }
}
