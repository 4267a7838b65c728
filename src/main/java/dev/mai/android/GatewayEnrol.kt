package dev.mai.android

import org.json.JSONObject

// The hub-gateway enrolment client. It steps only when a frame arrives, and it owns no socket
// and no timer: the caller sends every frame it is handed and redials when told to.
class GatewayEnrol(
    private val roomId: String,
    private val keyB64: String,
    private val sign: (ByteArray) -> String,
    private val send: (String) -> Unit,
    private val onState: (Phase, String) -> Unit = { _, _ -> },
) {
    enum class Phase { DIALING, PROVING, WAITING, OFFLINE, ADMITTED, DENIED, FAILED, LOST }

    companion object {
        // Plain words for the refusals a phone can act on. Anything unmapped reaches the screen
        // as "refused: <reason>".
        val REASONS = mapOf(
            "declined_by_host" to
                "Your machine said no. If that was you being careful — good. Start again when you mean it.",
            "no_host_online" to
                "Your machine is not connected to the relay right now. Check that mai is running, then try again.",
            "room_full" to "The room is at its device limit. Remove a device on your machine first.",
            "expired" to "The machine's licence token has expired — renew it on the machine.",
        )
    }

    var phase = Phase.DIALING
        private set
    var detail = ""
        private set
    var origin: Origin? = null
        private set

    data class Origin(val key: String, val dh: String, val exp: Long, val sig: String)

    var joins = 0
        private set

    fun terminal(): Boolean = phase == Phase.ADMITTED || phase == Phase.DENIED || phase == Phase.FAILED

    // Only the caller owns the socket and the timers — it redials exactly here.
    fun shouldRedial(): Boolean = phase == Phase.LOST

    // onState fires on every call, even when the phase is unchanged.
    private fun set(p: Phase, d: String = "") {
        phase = p
        detail = d
        onState(p, d)
    }

    private fun join() {
        // Counts every join sent, including those triggered by poke().
        joins++
        send(JSONObject().put("t", "join").put("v", 1).put("room", roomId).toString())
        set(Phase.WAITING)
    }

    // One relay frame in. Unparseable frames and unknown types are ignored.
    fun onFrame(text: String) {
        // After ADMITTED, DENIED or FAILED, no later frame can change the outcome. LOST and
        // OFFLINE are not terminal, so frames are still handled in those phases.
        if (terminal()) return
        val m = try { JSONObject(text) } catch (e: Exception) { return }
        when (m.optString("t", "")) {
            // "connected" is the relay saying the socket is live; ask to join the room.
            "connected" -> join()
            "challenge" -> {
                val nonce = m.optString("nonce", "")
                // A challenge without a nonce is dropped, and the phase stays as it was.
                if (nonce.isEmpty()) return
                set(Phase.PROVING)
                // Prove the device key by signing the relay's challenge.
                send(
                    JSONObject().put("t", "claim").put("v", 1).put("role", "phone")
                        .put("key", keyB64)
                        .put("sig", sign(TunnelWire.connectChallenge(nonce)))
                        .toString(),
                )
            }
            "ready" -> {
                // A ready naming another room means the relay handed this phone the wrong
                // room — fail rather than continue there.
                val ready = m.optString("room", "")
                // A ready frame with no room name is accepted as this room.
                if (ready.isNotEmpty() && ready != roomId) {
                    set(Phase.FAILED, "the relay placed this device in the wrong room"); return
                }
                // The origin block is optional; it is kept only when every field is present.
                m.optJSONObject("origin")?.let { o ->
                    if (o.optString("key", "").isNotEmpty() && o.optString("dh", "").isNotEmpty() &&
                        o.optString("sig", "").isNotEmpty() && o.has("exp")
                    ) {
                        // An incomplete origin block leaves origin as it already was.
                        origin = Origin(
                            o.getString("key"), o.getString("dh"), o.optLong("exp"), o.getString("sig"),
                        )
                    }
                }
                set(Phase.ADMITTED)
            }
            "refused" -> {
                val code = m.optString("reason", "")
                // A host refusal is final, because DENIED is terminal.
                if (code == "declined_by_host") {
                    set(Phase.DENIED, REASONS.getValue(code))
                    return
                }
                // OFFLINE is not terminal, so poke() can send a fresh join later.
                if (code == "no_host_online") {
                    set(Phase.OFFLINE, REASONS.getValue(code))
                    return
                }
                // The same code gets key-specific wording only while proving.
                if (phase == Phase.PROVING) {
                    // A refusal while proving is about this device's key.
                    val phrased = REASONS[code] ?: if (code.isEmpty()) "the relay refused this device's key"
                        else "the relay refused: $code"
                    set(Phase.FAILED, phrased)
                    return
                }
                // Every other refusal ends the session as FAILED.
                val phrased = REASONS[code] ?: if (code.isEmpty()) "the relay refused"
                    else "refused: $code"
                set(Phase.FAILED, phrased)
            }
        }
    }

    // A connectivity signal asks only for a fresh join, and only while waiting or offline.
    fun poke() {
        // DIALING still waits for "connected", and LOST waits for the caller to redial, so neither
        // phase joins here.
        if (phase == Phase.WAITING || phase == Phase.OFFLINE) join()
    }

    // The socket closed or errored: unless already finished, mark the session lost so the
    // caller redials.
    fun onClose() {
        // Repeated closes while LOST report LOST to onState again.
        if (!terminal()) set(Phase.LOST, "the connection to the relay dropped")
    }

    // The body that asks the machine for a sign-in challenge.
    fun redeemChallengeBody(): String = JSONObject().put("v", 2).put("key", keyB64).toString()

    // Checks the machine's challenge against this device's key and the expected target, then
    // returns the signed redeem body echoing the challenge's nonce and timestamp.
    fun redeemBody(challenge: String, expectedTarget: String): String {
        val challengeObject = JSONObject(challenge)
        val nonce = challengeObject.optString("nonce")
        val ts = challengeObject.opt("ts")
        // ts must be an integral JSON number, so a string or a decimal that optLong would coerce
        // is rejected.
        val challengeOk = challengeObject.optInt("v") == 2 &&
            challengeObject.optString("key") == keyB64 &&
            expectedTarget.isNotEmpty() &&
            challengeObject.optString("target") == expectedTarget &&
            Regex("^[0-9a-f]{64}$").matches(nonce) &&
            (ts is Long || ts is Int) &&
            challengeObject.optLong("ts") > 0L
        // This throws before anything is signed, so a mismatched challenge never gets a signature.
        if (!challengeOk) throw IllegalArgumentException(
            "The machine returned an incompatible or mismatched sign-in challenge. Update mai on that machine and try again.",
        )
        val echoedNonce = challengeObject.getString("nonce")
        val echoedTs = challengeObject.getLong("ts")
        // The caller's target is used, and the check above proved it equals the challenge's
        // target.
        return JSONObject()
            .put("v", 2)
            .put("key", keyB64)
            .put("target", expectedTarget)
            .put("nonce", echoedNonce)
            .put("ts", echoedTs)
            .put("sig", sign(TunnelWire.redeemV2Hash(keyB64, expectedTarget, echoedNonce, echoedTs)))
            .toString()
    }
}
