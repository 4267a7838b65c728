/*
 * Creates and uses a P-256 signing key kept in the Android keystore under a fixed alias, and
 * writes its public half in SSH public-key format. ensure has to run first, because entry casts
 * the stored entry and fails when the alias is absent. Signing a challenge returns lowercase hex
 * of the ECDSA signature in DER form, as produced by the Java SHA256withECDSA signature. The
 * public key is encoded as an SSH blob of length-prefixed fields and then base64 for the text
 * line.
 */
package dev.mai.android

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.io.ByteArrayOutputStream
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.PublicKey
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.util.Base64

object DeviceKey {
    private const val ALIAS = "mai-device-key"
    const val KEY_TYPE = "ecdsa-sha2-nistp256"

    /**
     * Returns true only when it generated a new key; an existing alias is left untouched and gives
     * false.
     */
    fun ensure(): Boolean {
        val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        if (ks.containsAlias(ALIAS)) return false
        val base = KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_SIGN)
            .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
            .setDigests(KeyProperties.DIGEST_SHA256)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // StrongBox is requested on API 28 and up; when generation with it throws, the catch
            // below retries.
            base.setIsStrongBoxBacked(true)
        }
        val spec = base.build()
        val generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore")
        try {
            generator.initialize(spec)
            generator.generateKeyPair()
        } catch (_: Exception) {
            // Retry without StrongBox when the first attempt fails
            val fallback = KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_SIGN)
                .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256)
                .build()
            // The same generator is re-initialised with a spec that has no StrongBox, and a
            // failure here propagates to the caller.
            generator.initialize(fallback)
            generator.generateKeyPair()
        }
        return true
    }

    private fun entry(): KeyStore.PrivateKeyEntry {
        val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        // The cast fails if the alias is missing or holds an entry other than a private key entry.
        return ks.getEntry(ALIAS, null) as KeyStore.PrivateKeyEntry
    }

    fun publicKey(): PublicKey = entry().certificate.publicKey

    fun privateHandle(): PrivateKey = entry().privateKey

    fun publicKeyLine(comment: String = "mai-android"): String =
        sshLine(publicKey() as ECPublicKey, comment)

    fun signHex(challenge: ByteArray): String {
        val sig = Signature.getInstance("SHA256withECDSA").apply {
            initSign(entry().privateKey)
            update(challenge)
        }
        // Each byte becomes two lowercase hex digits; %02x prints a negative Byte in its unsigned
        // form, so -1 gives "ff".
        return sig.sign().joinToString("") { "%02x".format(it) }
    }

    private fun writeLengthPrefixed(out: ByteArrayOutputStream, b: ByteArray) {
        // Writes the length as four big-endian bytes, so 65 becomes 00 00 00 41, followed by the
        // bytes themselves.
        out.write(byteArrayOf((b.size ushr 24).toByte(), (b.size ushr 16).toByte(), (b.size ushr 8).toByte(), b.size.toByte()))
        out.write(b)
    }

    fun sshBlob(pub: ECPublicKey): ByteArray {
        // For P-256 the field is 256 bits, so each coordinate is 32 bytes and the encoded point is
        // 65 bytes.
        val fs = pub.params.curve.field.fieldSize / 8
        val point = ByteArrayOutputStream().apply {
            // 0x04 marks an uncompressed point: X then Y, each at the fixed field width.
            write(0x04)
            write(fixedWidth(pub.w.affineX.toByteArray(), fs))
            write(fixedWidth(pub.w.affineY.toByteArray(), fs))
        }.toByteArray()
        return ByteArrayOutputStream().apply {
            // The blob holds key type, curve name and point in that order, each length-prefixed.
            writeLengthPrefixed(this, KEY_TYPE.toByteArray())
            writeLengthPrefixed(this, TunnelWire.CURVE_NAME.toByteArray())
            writeLengthPrefixed(this, point)
        }.toByteArray()
    }

    fun sshLine(pub: ECPublicKey, comment: String): String =
        "$KEY_TYPE ${Base64.getEncoder().encodeToString(sshBlob(pub))} $comment"

    // Pads or strips a BigInteger's sign byte so the coordinate is exactly `width` bytes
    fun fixedWidth(raw: ByteArray, width: Int): ByteArray = when {
        raw.size == width -> raw
        // BigInteger.toByteArray adds a zero byte when the top bit is set, giving 33 bytes for a
        // 32-byte coordinate, and that byte is dropped here.
        raw.size == width + 1 && raw[0] == 0.toByte() -> raw.copyOfRange(1, raw.size)
        // A coordinate with high zero bytes, such as 31 bytes for width 32, is left-padded with
        // zeros.
        raw.size < width -> ByteArray(width - raw.size) + raw
        else -> throw IllegalArgumentException("coordinate is ${raw.size} bytes, expected $width")
    }
}
