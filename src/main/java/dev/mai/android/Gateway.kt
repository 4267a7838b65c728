package dev.mai.android

import java.net.URLDecoder
import java.security.MessageDigest

// Pairing and verification for the hub gateway.
object Gateway {

    // The size of the word list the fingerprint words are indexed into.
    const val WORD_COUNT = 256

    // The hub page the QR invite sends people to.
    const val HUB_PAGE = "https://gateway.example/connect"
    const val DEFAULT_RELAY = "wss://gateway.example/r"

    /**
     * Exactly 32 lowercase hex characters; uppercase is rejected.
     */
    private val ROOM = Regex("^[0-9a-f]{32}$")

    data class Link(val room: String, val hostFp: String, val relay: String)

    // Reads the fragment of a scanned link without touching the network. Null when the fragment
    // is missing, fails to decode, or carries a bad room, host or relay.
    // A raw `+` is read as a literal plus rather than decoded as a space, so both the raw and the
    // %2B spelling of the host parse the same.
    //
    // Keys keep their FIRST occurrence; later duplicates are ignored.
    fun parseLink(scanned: String): Link? {
        val fragment = scanned.substringAfter('#', "")
        if (fragment.isEmpty()) return null
        val params = HashMap<String, String>()
        // Turn raw pluses into %2B before decoding, because URLDecoder reads `+` as a space. For
        // example, "host=SHA256:a+b" keeps its plus.
        for (pair in fragment.replace("+", "%2B").split('&')) {
            val at = pair.indexOf('=')
            // Skips a pair with no '=' (at is -1) or with an empty key (at is 0).
            if (at <= 0) continue
            val key = pair.substring(0, at)
            val value = try {
                URLDecoder.decode(pair.substring(at + 1), "UTF-8")
            } catch (e: Exception) {
                return null
            }
            if (!params.containsKey(key)) params[key] = value
        }
        val room = params["room"] ?: ""
        val hostFp = params["host"] ?: ""
        val relay = params["relay"] ?: DEFAULT_RELAY
        if (!ROOM.matches(room)) return null
        if (!hostFp.startsWith("SHA256:")) return null
        if (!relay.startsWith("wss://")) return null
        return Link(room, hostFp, relay)
    }

    // The fingerprint's identifying words: the first five SHA-256 bytes, each a 256-word index,
    // unmodified.
    fun fpWordIdx(fp: String): IntArray {
        val digest = MessageDigest.getInstance("SHA-256").digest(fp.toByteArray(Charsets.UTF_8))
        // The mask turns a signed byte into 0..255, so byte -1 becomes 255. That range is what
        // makes every index valid for a WORD_COUNT list.
        return IntArray(5) { digest[it].toInt() and 0xff }
    }

    fun words(fp: String, wordList: List<String>): List<String> {
        // With exactly 256 words, every index from fpWordIdx lands in range. A wrong-sized list
        // throws IllegalArgumentException.
        require(wordList.size == WORD_COUNT) {
            "the word list must hold $WORD_COUNT words, not ${wordList.size}"
        }
        return fpWordIdx(fp).map { wordList[it] }
    }
}
