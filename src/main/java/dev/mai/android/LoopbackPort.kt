package dev.mai.android

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

/** Deterministic loopback ports for a relay room: a SHA-256 over the room id and origin
 *  fingerprint picks a base port in [LOW, LOW + SPAN). */
object LoopbackPort {
    const val LOW = 20000
    const val SPAN = 12000
    const val TRIES = 4

    /** TRIES consecutive candidate ports (wrapping within SPAN); the same room and origin
     *  always give the same ports. */
    @Throws(NoSuchAlgorithmException::class)
    fun candidates(roomId: String, originFp: String): List<Int> {
        // The prefix text and field order feed the hash, so changing either moves every room's
        // ports.
        val d = MessageDigest.getInstance("SHA-256")
            .digest(("mai-loopback-v1|$roomId|$originFp").toByteArray(Charsets.UTF_8))
        // The first three digest bytes are read unsigned, giving 0..16777215, so base is never
        // negative.
        val n = ((d[0].toInt() and 0xFF) shl 16) or
            ((d[1].toInt() and 0xFF) shl 8) or
            (d[2].toInt() and 0xFF)
        val base = n % SPAN
        // Wraps inside the range: base 11998 gives 31998, 31999, 20000, 20001.
        return (0 until TRIES).map { LOW + (base + it) % SPAN }
    }

    @Throws(NoSuchAlgorithmException::class)
    fun candidates(route: RelayRoute): List<Int> =
        candidates(route.roomId, route.originFp)
}
