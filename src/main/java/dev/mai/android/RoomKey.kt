package dev.mai.android

import java.io.IOException
import java.util.Base64
import org.json.JSONObject

/**
 * The room-key cipher.
 *
 * Content records carry a 9-byte header (epoch, then the sender's counter big-endian) and are sealed
 * under a per-sender key derived from the room key. Key records (epoch byte [EPOCH_KEYS]) carry the
 * room key for one epoch, boxed separately to each member's fingerprint.
 */
object RoomKey {
    private const val BOX_DOMAIN = "mai-roomkey-box-v1"
    private const val SENDER_DOMAIN = "mai-roomkey-sender-v1"

    const val VERSION = 1
    const val KEY_LEN = 32
    const val TAG = 16
    const val EPOCH_KEYS = 0
    const val EPOCH_FIRST = 1
    /**
     * A box is the 32-byte sender key, the sealed 32-byte room key and a 16-byte tag: 80 bytes.
     */
    const val BOX_LEN = 32 + KEY_LEN + TAG
    const val CONTENT_HDR = 9

    /** A send or receive position in one epoch; the counter starts at 0. */
    class Cipher(val epoch: Int, val key: ByteArray) { var counter: Long = 0 }

    class Pair(val send: Cipher, val recv: Cipher)

    /** A key record is non-empty and starts with the epoch byte [EPOCH_KEYS]. */
    fun isKeyRecord(rec: ByteArray): Boolean = rec.isNotEmpty() && (rec[0].toInt() and 0xFF) == EPOCH_KEYS

    /** The per-sender key: a length-prefixed hash of the room key and the sender's fingerprint. */
    fun senderKey(roomKey: ByteArray, fp: String): ByteArray =
        TunnelWire.lpHash(SENDER_DOMAIN, listOf(roomKey, fp.toByteArray(Charsets.UTF_8)))

    /** Both directions for one epoch: send keyed to our fingerprint, receive to the peer's. */
    fun pair(roomKey: ByteArray, epoch: Int, myFp: String, peerFp: String): Pair =
        Pair(Cipher(epoch, senderKey(roomKey, myFp)), Cipher(epoch, senderKey(roomKey, peerFp)))

    // Epoch in byte 0, the counter little-endian in bytes 4..11.
    private fun nonce(epoch: Int, counter: Long) = ByteArray(12).also {
        it[0] = epoch.toByte()
        // Bytes 1..3 stay zero. For example, epoch 2 with counter 1 gives 02 00 00 00 01 00 … 00.
        for (i in 0..7) it[4 + i] = (counter ushr (8 * i) and 0xFF).toByte()
    }

    private fun header(epoch: Int, counter: Long) = ByteArray(CONTENT_HDR).also {
        it[0] = epoch.toByte()
        // Unlike the nonce, the header is big-endian. For example, counter 1 gives 01 00 00 00 00
        // 00 00 00 01 for epoch 1.
        for (i in 0..7) it[1 + i] = (counter ushr (8 * (7 - i)) and 0xFF).toByte()
    }

    /** One content record from the cipher position, which advances. */
    @Throws(IOException::class)
    fun seal(c: Cipher, plaintext: ByteArray): ByteArray {
        val hdr = header(c.epoch, c.counter)
        val rec = hdr + NoisePrims.seal(c.key, nonce(c.epoch, c.counter), hdr, plaintext)
        // Advance only after sealing, so that each record from this Cipher uses a new nonce.
        c.counter++
        return rec
    }

    /** The plaintext, or null for anything too short, from another epoch, or below the cipher
     *  position; the position advances past each record that opens. */
    @Throws(IOException::class)
    fun open(c: Cipher, rec: ByteArray): ByteArray? {
        // Nine header bytes plus the tag is the minimum, which allows an empty plaintext.
        if (rec.size < CONTENT_HDR + TAG) return null
        val epoch = rec[0].toInt() and 0xFF
        if (epoch != c.epoch) return null
        var n = 0L
        for (i in 1..8) n = (n shl 8) or (rec[i].toLong() and 0xFF)
        // A counter with its top bit set reads as negative and falls below the position. MAX_VALUE
        // is refused so that n + 1 cannot overflow.
        if (n < c.counter || n == Long.MAX_VALUE) return null
        val plaintext = NoisePrims.open(c.key, nonce(epoch, n), rec.copyOfRange(0, CONTENT_HDR),
            rec.copyOfRange(CONTENT_HDR, rec.size)) ?: return null
        // The position moves only when a record opens, so a forged record cannot push it forward.
        // Records skipped over can no longer open.
        c.counter = n + 1
        return plaintext
    }

    /** Open a box addressed to us: the first 32 bytes are the sender's X25519 key, the rest is
     *  sealed under a key hashed from it, our public key and the shared secret, with a zero nonce. */
    @Throws(IOException::class)
    fun openBox(me: Noise.KeyPair, epoch: Int, fp: String, box: ByteArray): ByteArray? {
        if (box.size != BOX_LEN) return null
        val eph = box.copyOfRange(0, 32)
        val ikm = NoisePrims.x25519(me.sk, eph)
        val key = TunnelWire.lpHash(BOX_DOMAIN, listOf(eph, me.pk, ikm))
        // The epoch byte and our fingerprint are associated data, so a box replayed under another
        // epoch or member fails to open.
        return NoisePrims.open(key, ByteArray(12), byteArrayOf(epoch.toByte()) +
            fp.toByteArray(Charsets.UTF_8), box.copyOfRange(32, box.size))
    }

    class Adopted(val epoch: Int, val roomKey: ByteArray)

    /**
     * Adopt the epoch key addressed to us from a key record, or null.
     */
    @Throws(IOException::class)
    fun readRecord(rec: ByteArray, me: Noise.KeyPair, myFp: String): Adopted? {
        if (!isKeyRecord(rec)) return null
        val obj = try { JSONObject(String(rec, 1, rec.size - 1, Charsets.UTF_8)) } catch (_: Exception) { return null }
        if (obj.optInt("v", 0) != 1) return null
        val epoch = obj.optInt("epoch", 0)
        /**
         * Epoch 0 marks key records, so content epochs must fit 1..255 in one byte.
         */
        if (epoch !in EPOCH_FIRST..255) return null
        val arr = obj.optJSONArray("keys") ?: return null
        for (i in 0 until arr.length()) {
            val k = arr.optJSONObject(i) ?: continue
            if (k.optString("fp") != myFp) continue
            // The first entry with our fingerprint decides the result. Bad base64 or a box that
            // fails to open returns null without trying later entries.
            val box = try { Base64.getDecoder().decode(k.optString("box")) } catch (_: Exception) { return null }
            return Adopted(epoch, openBox(me, epoch, myFp, box) ?: return null)
        }
        return null
    }
}
