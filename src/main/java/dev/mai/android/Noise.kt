package dev.mai.android

import java.security.SecureRandom

/**
 * Noise_IK_25519_ChaChaPoly_BLAKE2s, initiator side. Messages carry no
 * length prefix; framing is left to the caller.
 */
object Noise {

    /**
     * 33 UTF-8 bytes, one over the 32-byte hash length, so SymmetricState hashes the name instead
     * of zero-padding it.
     */
    const val PROTOCOL = "Noise_IK_25519_ChaChaPoly_BLAKE2s"

    /** DH public-key length, and the per-section AEAD tag (Poly1305). */
    const val DH_LEN = 32
    const val TAG_LEN = 16
    /** msg1 = -> e, es, s, ss | payload. */
    const val MSG1_OVERHEAD = 32 + 48 + 16
    /** msg2 = <- e, ee, se | payload. */
    const val MSG2_OVERHEAD = 32 + 16

    /** An X25519 keypair; the public key is derived from the 32-byte secret. */
    class KeyPair(val sk: ByteArray, val pk: ByteArray) {
        companion object {
            fun generate(): KeyPair = ByteArray(32).also { SecureRandom().nextBytes(it) }.let { fromSecret(it) }
            fun fromSecret(sk: ByteArray): KeyPair =
                KeyPair(sk.copyOf(32), NoisePrims.x25519Base(sk))
        }
    }

    /**
     * HKDF over HMAC-BLAKE2s. Any value of outputs other than 2 yields three 32-byte outputs.
     */
    private fun hkdf(ck: ByteArray, ikm: ByteArray, outputs: Int): List<ByteArray> {
        val temp = hmac(ck, ikm)
        val o1 = hmac(temp, byteArrayOf(0x01))
        val o2 = hmac(temp, o1 + byteArrayOf(0x02))
        if (outputs == 2) return listOf(o1, o2)
        val o3 = hmac(temp, o2 + byteArrayOf(0x03))
        return listOf(o1, o2, o3)
    }

    private fun hmac(key: ByteArray, data: ByteArray): ByteArray {
        // BLAKE2s block size. Keys over 64 bytes are hashed first, and shorter ones are
        // zero-padded to 64.
        val block = 64
        var k = if (key.size > block) NoisePrims.blake2s(key) else key
        if (k.size < block) k = k + ByteArray(block - k.size)
        val ipad = ByteArray(block) { (k[it].toInt() xor 0x36).toByte() }
        val opad = ByteArray(block) { (k[it].toInt() xor 0x5c).toByte() }
        return NoisePrims.blake2s(opad + NoisePrims.blake2s(ipad + data))
    }

    /** Safety number: one decimal digit per leading byte of h (byte mod 10). */
    fun safetyNumber(h: ByteArray, digits: Int = 8): String {
        val sb = StringBuilder()
        // Needs h.size >= digits. Example: byte 0xFF = 255, and 255 % 10 gives '5'.
        for (i in 0 until digits) sb.append(((h[i].toInt() and 0xFF) % 10 + '0'.code).toChar())
        return sb.toString()
    }

    class CipherState(var k: ByteArray? = null, var n: Long = 0L) {
        fun initializeKey(key: ByteArray) { k = key; n = 0 }
        fun hasKey() = k != null
        fun encryptWithAd(ad: ByteArray, plaintext: ByteArray): ByteArray {
            // With no key yet, data passes through unencrypted and n is not advanced.
            val key = k ?: return plaintext
            val out = NoisePrims.seal(key, NoisePrims.nonce12(n), ad, plaintext)
            n += 1
            return out
        }
        fun decryptWithAd(ad: ByteArray, ciphertext: ByteArray): ByteArray? {
            val key = k ?: return ciphertext
            // On auth failure n is left unchanged, so the same nonce is tried again next call.
            val out = NoisePrims.open(key, NoisePrims.nonce12(n), ad, ciphertext) ?: return null
            n += 1
            return out
        }
    }

    class SymmetricState(protocolName: String) {
        val cs = CipherState()
        var h: ByteArray
        var ck: ByteArray
        init {
            val name = protocolName.toByteArray(Charsets.UTF_8)
            // Names longer than 32 bytes are hashed, which includes PROTOCOL at 33 bytes.
            h = if (name.size <= 32) name + ByteArray(32 - name.size) else NoisePrims.blake2s(name)
            ck = h.copyOf(h.size)
        }
        fun mixKey(ikm: ByteArray) {
            val out = hkdf(ck, ikm, 2)
            ck = out[0]
            cs.initializeKey(out[1].copyOf(32))
        }
        fun mixHash(data: ByteArray) { h = NoisePrims.blake2s(h + data) }
        fun encryptAndHash(plaintext: ByteArray): ByteArray {
            val ct = cs.encryptWithAd(h, plaintext); mixHash(ct); return ct
        }
        fun decryptAndHash(ciphertext: ByteArray): ByteArray? {
            val pt = cs.decryptWithAd(h, ciphertext) ?: return null
            // The peer's encryptAndHash mixes ciphertext, so mixing the plaintext here would make
            // h diverge.
            mixHash(ciphertext) // mix the ciphertext that was on the wire
            return pt
        }
        fun split(): Pair<CipherState, CipherState> {
            val out = hkdf(ck, ByteArray(0), 2)
            // In Transport, c1 is the initiator's send key and c2 its receive key.
            val c1 = CipherState(); c1.initializeKey(out[0].copyOf(32))
            val c2 = CipherState(); c2.initializeKey(out[1].copyOf(32))
            return c1 to c2
        }
    }

    /**
     * h is the final handshake hash, which both sides share. It can be fed to safetyNumber.
     */
    class Transport(val send: CipherState, val recv: CipherState, val h: ByteArray) {
        fun write(plaintext: ByteArray): ByteArray = send.encryptWithAd(ByteArray(0), plaintext)
        fun read(ciphertext: ByteArray): ByteArray? = recv.decryptWithAd(ByteArray(0), ciphertext)
    }

    /** The IK initiator. */
    class Initiator(private val s: KeyPair, private val rs: ByteArray, prologue: ByteArray) {
        private val ss = SymmetricState(PROTOCOL)
        private var e: KeyPair? = null
        /**
         * The responder must mix the same prologue and then its own static key, in this order, or
         * every later tag fails.
         */
        init { ss.mixHash(prologue); ss.mixHash(rs) } // <- s (responder static, pre-message)

        /** Test-only seam so interop vectors can pin the ephemeral key. */
        fun setEphemeralForTest(kp: KeyPair) { e = kp }

        /** -> e, es, s, ss, payload */
        fun writeMessage1(payload: ByteArray): ByteArray {
            // An ephemeral pinned by setEphemeralForTest is used as is. Otherwise one is generated
            // and kept for readMessage2.
            val ei = e ?: KeyPair.generate().also { e = it }
            ss.mixHash(ei.pk)
            ss.mixKey(NoisePrims.x25519(ei.sk, rs)) // es
            val encS = ss.encryptAndHash(s.pk)      // s
            ss.mixKey(NoisePrims.x25519(s.sk, rs))  // ss
            val encPayload = ss.encryptAndHash(payload)
            // The output is payload.size + MSG1_OVERHEAD bytes long.
            return ei.pk + encS + encPayload
        }

        /** <- e, ee, se, payload -> (payload, Transport), or null if auth fails. */
        fun readMessage2(msg: ByteArray): Pair<ByteArray, Transport>? {
            if (msg.size < MSG2_OVERHEAD) return null
            val re = msg.copyOf(DH_LEN)
            // Returns null when writeMessage1 has not run yet.
            val ei = e ?: return null
            // Snapshot so an auth failure fully rolls back the handshake state.
            val hSave = ss.h; val ckSave = ss.ck; val kSave = ss.cs.k; val nSave = ss.cs.n
            ss.mixHash(re)
            ss.mixKey(NoisePrims.x25519(ei.sk, re)) // ee
            ss.mixKey(NoisePrims.x25519(s.sk, re))  // se
            // The key was set by mixKey, so this is a real AEAD open of payload ciphertext || tag.
            val payload = ss.decryptAndHash(msg.copyOfRange(DH_LEN, msg.size)) ?: run {
                ss.h = hSave; ss.ck = ckSave; ss.cs.k = kSave; ss.cs.n = nSave
                return null
            }
            // Split runs only after the payload authenticates, so a failed msg2 never yields a
            // Transport.
            val (s1, s2) = ss.split()
            return payload to Transport(s1, s2, ss.h)
        }
    }
}
