/*
 * Builds the X25519, BLAKE2s-256 and ChaCha20-Poly1305 calls the handshake needs out of
 * BouncyCastle parts. seal and open put the AEAD together by hand. Block 0 of the ChaCha keystream
 * yields the one-time Poly1305 key, and the data is encrypted from block 1. The tag covers the
 * padded associated data, the padded ciphertext and their two lengths. open checks the tag before
 * it decrypts, so a bad box gives null and no plaintext is produced. Each helper makes fresh
 * engine and digest objects on each call, so calls share no state.
 */
package dev.mai.android

import java.io.ByteArrayOutputStream
import org.bouncycastle.crypto.digests.Blake2sDigest
import org.bouncycastle.crypto.engines.ChaCha7539Engine
import org.bouncycastle.crypto.macs.Poly1305
import org.bouncycastle.crypto.params.KeyParameter
import org.bouncycastle.crypto.params.ParametersWithIV
import org.bouncycastle.math.ec.rfc7748.X25519

/**
 * The Noise IK primitive layer:
 *   DH = X25519, AEAD = ChaCha20-Poly1305 with an 8-byte little-endian nonce
 *   (12-byte nonce = 4 zero bytes + LE64), Hash = BLAKE2s-256.
 * BouncyCastle supplies ChaCha20, Poly1305, X25519 and BLAKE2s; this file
 * lays them out in the AEAD form Noise uses.
 */
internal object NoisePrims {

    fun x25519(scalar: ByteArray, u: ByteArray): ByteArray {
        val out = ByteArray(32)
        X25519.scalarMult(scalar, 0, u, 0, out, 0)
        return out
    }

    fun x25519Base(scalar: ByteArray): ByteArray {
        val out = ByteArray(32)
        X25519.scalarMultBase(scalar, 0, out, 0)
        return out
    }

    fun blake2s(data: ByteArray): ByteArray {
        val d = Blake2sDigest(256)
        d.update(data, 0, data.size)
        val out = ByteArray(32)
        d.doFinal(out, 0)
        return out
    }

    fun nonce12(counter: Long): ByteArray {
        val n = ByteArray(12)
        // Byte i of the counter goes to index 4+i, low byte first; counter 1 gives eleven zero
        // bytes except a 01 at index 4.
        for (i in 0 until 8) n[4 + i] = ((counter ushr (8 * i)) and 0xFF).toByte()
        return n
    }

    /** AEAD encrypt: returns ciphertext || 16-byte tag. */
    fun seal(key: ByteArray, nonce: ByteArray, ad: ByteArray, plaintext: ByteArray): ByteArray {
        val polyKey = keystream(key, nonce, 0).copyOf(32)
        val ct = chacha20(key, nonce, 1, plaintext)
        val tag = poly1305(polyKey, aeadMac(ad, ct))
        return ct + tag
    }

    /** AEAD decrypt: returns the plaintext, or null on auth failure. */
    fun open(key: ByteArray, nonce: ByteArray, ad: ByteArray, box: ByteArray): ByteArray? {
        // A box shorter than the tag cannot hold one, so it fails before any keystream is made.
        if (box.size < 16) return null
        val ct = box.copyOfRange(0, box.size - 16)
        val tag = box.copyOfRange(box.size - 16, box.size)
        val polyKey = keystream(key, nonce, 0).copyOf(32)
        val expect = poly1305(polyKey, aeadMac(ad, ct))
        var diff = 0
        // Differences are OR-ed over all 16 bytes with no early exit, so the loop runs the same
        // whatever byte differs.
        for (i in 0 until 16) diff = diff or (tag[i].toInt() xor expect[i].toInt())
        if (diff != 0) return null
        return chacha20(key, nonce, 1, ct)
    }

    // RFC 8439 keystream from BouncyCastle's raw ChaCha engine, advanced to the
    // given 64-byte block counter.
    private fun engine(key: ByteArray, nonce: ByteArray, counter: Int): ChaCha7539Engine =
        ChaCha7539Engine().apply {
            init(true, ParametersWithIV(KeyParameter(key), nonce))
            // Counter 0 uses the engine as initialised; for counter 1, 64 zero bytes are run
            // through to discard block 0, so output starts at block 1.
            if (counter > 0) {
                val skip = 64 * counter
                processBytes(ByteArray(skip), 0, skip, ByteArray(skip), 0)
            }
        }

    private fun keystream(key: ByteArray, nonce: ByteArray, counter: Int): ByteArray {
        val zero = ByteArray(64)
        val out = ByteArray(64)
        engine(key, nonce, counter).processBytes(zero, 0, 64, out, 0)
        return out
    }

    private fun chacha20(
        key: ByteArray,
        nonce: ByteArray,
        counter: Int,
        input: ByteArray,
    ): ByteArray {
        val out = ByteArray(input.size)
        engine(key, nonce, counter).processBytes(input, 0, input.size, out, 0)
        return out
    }

    private fun aeadMac(ad: ByteArray, ct: ByteArray): ByteArray {
        val o = ByteArrayOutputStream()
        o.write(ad); pad16(o, ad.size)
        o.write(ct); pad16(o, ct.size)
        // After both padded sections come the ad length and then the ciphertext length, each as 8
        // little-endian bytes.
        o.write(le64(ad.size.toLong())); o.write(le64(ct.size.toLong()))
        return o.toByteArray()
    }

    private fun pad16(o: ByteArrayOutputStream, n: Int) {
        // For n = 20, r is 4 and 12 zero bytes follow; lengths that are multiples of 16, including
        // 0, get no padding.
        val r = n % 16
        if (r != 0) o.write(ByteArray(16 - r))
    }

    private fun le64(v: Long): ByteArray {
        val b = ByteArray(8)
        for (i in 0 until 8) b[i] = ((v ushr (8 * i)) and 0xFF).toByte()
        return b
    }

    private fun poly1305(key: ByteArray, msg: ByteArray): ByteArray {
        val p = Poly1305()
        p.init(KeyParameter(key))
        p.update(msg, 0, msg.size)
        val out = ByteArray(16)
        p.doFinal(out, 0)
        return out
    }
}
