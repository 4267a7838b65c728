package dev.mai.android

import java.math.BigInteger
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import java.util.Base64

/**
 * The wire contract of the phone tunnel (v1). Pure and platform-free: every
 * transcript byte the two ends must agree on is built here, once.
 */
object TunnelWire {
    /**
     * This version is hashed into every prologue, so two ends with different values never agree on
     * a handshake transcript.
     */
    const val TUNNEL_VERSION = 1

    const val CURVE_NAME = "nistp256"
    const val KEY_TYPE = "ecdsa-sha2-nistp256"

    /** The authenticated channel's framing constants. */
    const val MAX_PLAINTEXT = 16384
    const val ENV_LEN = 2
    const val STREAM_HDR = 3
    const val FLAG_FIN = 0x01
    /**
     * putStream rejects any body longer than this, so raising it lets a sender build frames the
     * other end may not accept.
     */
    const val MAX_BODY = 16356

    /** Hash domains, one per purpose. */
    private const val PROLOGUE_DOMAIN = "mai-tunnel-prologue-v1"
    private const val BINDING_DOMAIN = "mai-tunnel-dhbind-v1"
    private const val CONNECT_DOMAIN = "mai-relay-connect-v1"
    private const val REDEEM_DOMAIN = "mai-gateway-redeem-v1"
    const val BIND_VERSION = 1

    /**
     * Length-prefixed domain-separated hash: SHA-256 over
     * LP(domain) ‖ LP(f0) ‖ … with every part 4-byte big-endian length-prefixed.
     * Unambiguous without a separator — length plus exact domain beats any tag byte.
     */
    fun lpHash(domain: String, fields: List<ByteArray>): ByteArray {
        // Example: domain "ab" with one 3-byte field hashes 00000002 'a' 'b' 00000003 plus the 3
        // bytes. The lengths fix every boundary, so field order and count are part of each
        // contract, and an empty list still commits to the domain.
        val md = MessageDigest.getInstance("SHA-256")
        val d = domain.toByteArray(Charsets.UTF_8)
        md.update(be32(d.size))
        md.update(d)
        for (f in fields) {
            md.update(be32(f.size))
            md.update(f)
        }
        return md.digest()
    }

    /** The handshake prologue: tunnel version, room id and both ends' fingerprints. */
    fun prologue(roomId: String, initiatorFp: String, responderFp: String): ByteArray =
        lpHash(
            PROLOGUE_DOMAIN,
            listOf(be32(TUNNEL_VERSION), roomId.toByteArray(), initiatorFp.toByteArray(), responderFp.toByteArray()),
        )

    /** The dh-binding: ties an identity key to a DH public key until [notAfter]. */
    fun bindingHash(identityPkB64: String, dhPk: ByteArray, notAfter: Long): ByteArray =
        lpHash(BINDING_DOMAIN, listOf(identityPkB64.toByteArray(), dhPk, be64(notAfter)))

    /** Connect challenge over the relay's nonce. */
    fun connectChallenge(nonce: String): ByteArray =
        lpHash(CONNECT_DOMAIN, listOf(nonce.toByteArray()))

    /** Gateway redemption proof-of-possession challenge (v1). */
    fun redeemHash(identityPkB64: String, tsMs: Long): ByteArray =
        lpHash(REDEEM_DOMAIN, listOf(identityPkB64.toByteArray(), be64(tsMs)))

    /**
     * Gateway/bridge V2 redeem challenge. Length prefixing is still the framing;
     * the purpose separates device, bridge and peer plugins from one another.
     */
    fun redeemV2Hash(identityPkB64: String, target: String, nonce: String, tsMs: Long, purpose: String = "device"): ByteArray {
        // An unknown purpose throws instead of falling back, so a misspelt purpose never yields a
        // device challenge.
        val domain = when (purpose) {
            "device" -> "mai-gateway-redeem-v2"
            "bridge" -> "mai-bridge-redeem-v2"
            "peer" -> "mai-peer-redeem-v2"
            else -> throw IllegalStateException("Unknown redemption purpose")
        }
        // The field order here must match the verifier exactly; swapping target and nonce changes
        // the hash.
        return lpHash(domain, listOf(identityPkB64.toByteArray(), target.toByteArray(), nonce.toByteArray(), be64(tsMs)))
    }

    /** "SHA256:<unpadded-b64>" of the ssh keyblob. */
    fun fingerprintOfBlob(blob: ByteArray): String {
        val h = MessageDigest.getInstance("SHA-256").digest(blob)
        return "SHA256:" + Base64.getEncoder().withoutPadding().encodeToString(h)
    }

    // ─── Channel frames ──────────────────────────────────────────────────────

    fun putEnv(dst: Int, body: ByteArray): ByteArray {
        val b = ByteArray(ENV_LEN + body.size)
        // Only the low 16 bits of dst are written, big-endian; for example, 0x1234 becomes 12 34.
        b[0] = ((dst ushr 8) and 0xff).toByte()
        b[1] = (dst and 0xff).toByte()
        body.copyInto(b, ENV_LEN)
        return b
    }

    /** The leading slot, or null when the frame is too short to carry one. */
    fun envSlot(frame: ByteArray): Int? {
        // A frame shorter than 2 bytes gives null here, while envBody returns an empty body for
        // it, so envSlot is the check that tells it apart from an empty payload.
        if (frame.size < ENV_LEN) return null
        return ((frame[0].toInt() and 0xff) shl 8) or (frame[1].toInt() and 0xff)
    }

    fun envBody(frame: ByteArray): ByteArray =
        if (frame.size < ENV_LEN) ByteArray(0) else frame.copyOfRange(ENV_LEN, frame.size)

    fun putStream(id: Int, fin: Boolean, body: ByteArray): ByteArray {
        // This check runs before allocation, so an oversized body throws rather than producing a
        // frame.
        require(body.size <= MAX_BODY) { "stream body over the record ceiling" }
        val b = ByteArray(STREAM_HDR + body.size)
        b[0] = ((id ushr 8) and 0xff).toByte()
        b[1] = (id and 0xff).toByte()
        b[2] = (if (fin) FLAG_FIN else 0).toByte()
        body.copyInto(b, STREAM_HDR)
        return b
    }

    class Stream(val id: Int, val fin: Boolean, val body: ByteArray)

    /** null ⇒ too short to hold the 3-byte header (unopenable stream bytes). */
    fun parseStream(pt: ByteArray): Stream? {
        if (pt.size < STREAM_HDR) return null
        val id = ((pt[0].toInt() and 0xff) shl 8) or (pt[1].toInt() and 0xff)
        /**
         * Only bit 0 of the flag byte is read; other bits are ignored.
         */
        val fin = (pt[2].toInt() and FLAG_FIN) != 0
        return Stream(id, fin, pt.copyOfRange(STREAM_HDR, pt.size))
    }

    // ─── SSH wire primitives ─────────────────────────────────────────────────

    /**
     * Parse an ssh "ecdsa-sha2-nistp256" keyblob into its public key. Returns null on anything but
     * the pinned id, P-256, a well-formed Q and no trailing bytes.
     */
    fun publicKeyFromBlob(blob: ByteArray): ECPublicKey? {
        try {
            // This is a one-element array holding the read cursor that str() advances.
            val off = intArrayOf(0)
            fun str(): ByteArray? {
                if (off[0] + 4 > blob.size) return null
                val n = ((blob[off[0]].toInt() and 0xff) shl 24) or
                    ((blob[off[0] + 1].toInt() and 0xff) shl 16) or
                    ((blob[off[0] + 2].toInt() and 0xff) shl 8) or
                    (blob[off[0] + 3].toInt() and 0xff)
                off[0] += 4
                // If the top bit of the length is set, the value is negative as an Int, so it is
                // rejected here.
                if (n < 0 || off[0] + n > blob.size) return null
                val s = blob.copyOfRange(off[0], off[0] + n)
                off[0] += n
                return s
            }
            val id = str()?.toString(Charsets.UTF_8) ?: return null
            if (id != KEY_TYPE) return null
            val curve = str()?.toString(Charsets.UTF_8) ?: return null
            if (curve != CURVE_NAME) return null
            val point = str() ?: return null
            // Trailing bytes after the point reject the blob, so only one encoding of a key is
            // accepted.
            if (off[0] != blob.size) return null
            // 65 bytes is 0x04 followed by a 32-byte X and a 32-byte Y, so only uncompressed
            // points pass.
            if (point.size != 65 || point[0].toInt() != 0x04) return null
            val x = BigInteger(1, point.copyOfRange(1, 33))
            val y = BigInteger(1, point.copyOfRange(33, 65))
            val params = AlgorithmParameters.getInstance("EC")
            // secp256r1 is the JCA name for the curve ssh calls nistp256.
            params.init(ECGenParameterSpec("secp256r1"))
            val spec = params.getParameterSpec(ECParameterSpec::class.java)
            val kf = KeyFactory.getInstance("EC")
            return kf.generatePublic(ECPublicKeySpec(ECPoint(x, y), spec)) as ECPublicKey
        } catch (_: Exception) {
            // Any parse or key-factory exception becomes null, so callers see only a key or
            // nothing.
            return null
        }
    }

    /** Verify a hex-encoded SHA256withECDSA signature over [message]; false on any failure. */
    fun verifyHex(pub: ECPublicKey, message: ByteArray, sigHex: String): Boolean {
        return try {
            val s = Signature.getInstance("SHA256withECDSA")
            s.initVerify(pub); s.update(message)
            // The bytes go to the JCA verifier unchanged, and it expects a DER-encoded signature;
            // bad hex throws inside the try and becomes false.
            s.verify(unhex(sigHex))
        } catch (_: Exception) {
            false
        }
    }

    // ─── helpers ─────────────────────────────────────────────────────────────

    fun be32(v: Int): ByteArray = byteArrayOf(
        ((v ushr 24) and 0xff).toByte(), ((v ushr 16) and 0xff).toByte(),
        ((v ushr 8) and 0xff).toByte(), (v and 0xff).toByte(),
    )

    fun be64(v: Long): ByteArray {
        val b = ByteArray(8)
        // Example: 1 becomes 00 00 00 00 00 00 00 01.
        for (i in 0..7) b[i] = ((v ushr (8 * (7 - i))) and 0xff).toByte()
        return b
    }

    fun hex(b: ByteArray): String {
        val sb = StringBuilder(b.size * 2)
        // Example: byte 0xAB gives "ab"; the output is always lowercase.
        for (x in b) sb.append("0123456789abcdef"[(x.toInt() shr 4) and 0xf]).append("0123456789abcdef"[x.toInt() and 0xf])
        return sb.toString()
    }

    fun unhex(s: String): ByteArray {
        require(s.length % 2 == 0) { "odd-length hex" }
        // Both letter cases are accepted; for example, "0aFf" gives 0x0a, 0xff.
        return ByteArray(s.length / 2) { ((digit(s[2 * it]) shl 4) or digit(s[2 * it + 1])).toByte() }
    }

    private fun digit(c: Char): Int = when (c) {
        in '0'..'9' -> c - '0'
        in 'a'..'f' -> c - 'a' + 10
        in 'A'..'F' -> c - 'A' + 10
        else -> throw IllegalArgumentException("not hex: $c")
    }

    /** The connect envelope's compact JSON — no spaces, hex DH key. */
    fun encodeBinding(identityPkB64: String, dhPk: ByteArray, notAfter: Long, sigHex: String): ByteArray =
        "{\"v\":1,\"key\":\"$identityPkB64\",\"dh\":\"${hex(dhPk)}\",\"exp\":$notAfter,\"sig\":\"$sigHex\"}"
            .toByteArray(Charsets.UTF_8)

    fun sshBlobB64(pub: ECPublicKey): String =
        Base64.getEncoder().encodeToString(DeviceKey.sshBlob(pub))
}
