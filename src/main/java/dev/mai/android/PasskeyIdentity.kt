/*
 * Derives this device's static key secret from a passkey's PRF output, and says how that key
 * relates to the one used last time. prfSalt hashes a fixed domain string with BLAKE2s to give the
 * PRF input. staticSecret hashes the output under a second domain. compare classifies the derived
 * value against the stored one, and sentence turns that class into text for the person.
 */
package dev.mai.android

/**
 * The passkey identity: the arithmetic that turns a passkey's PRF output into this device's static
 * key, and the bit that decides what to say to the person.
 */
object PasskeyIdentity {

    const val PRF_SALT_DOMAIN = "mai-passkey-prf-v1"
    const val STATIC_DOMAIN = "mai-passkey-static-v1"

    /** The PRF eval input, bound to this app and this purpose. */
    fun prfSalt(): ByteArray = NoisePrims.blake2s(PRF_SALT_DOMAIN.toByteArray())

    /** Turn the PRF output into the static key's private half. Nothing but the length is checked here. */
    fun staticSecret(prfOutput: ByteArray): ByteArray? {
        // Outputs shorter than 32 bytes give null; longer outputs are hashed whole.
        if (prfOutput.size < 32) return null
        return TunnelWire.lpHash(STATIC_DOMAIN, listOf(prfOutput))
    }

    enum class Change {
        /** Same passkey as before */
        SAME,
        /** Nothing was stored under this device yet */
        FIRST_TIME,
        /** A different passkey than the one stored */
        DIFFERENT,
    }

    /**
     * A null or empty stored value counts as first time. Otherwise the bytes must match exactly
     * for SAME.
     */
    fun compare(derived: ByteArray, lastUsed: ByteArray?): Change = when {
        lastUsed == null || lastUsed.isEmpty() -> Change.FIRST_TIME
        derived.contentEquals(lastUsed) -> Change.SAME
        else -> Change.DIFFERENT
    }

    /** What to say to the person, or null when there is nothing to say. */
    fun sentence(change: Change): String? = when (change) {
        Change.SAME -> null
        Change.FIRST_TIME -> "This passkey is now this device's mai identity. Your machines will ask you to approve it once."
        Change.DIFFERENT ->
            "This is a different passkey from the one this device used before, so it is a new identity. " +
            "Your machines will need to approve it again — nothing is lost, but sessions will not appear until they do."
    }
}
