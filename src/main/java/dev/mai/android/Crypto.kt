package dev.mai.android

import java.security.KeyFactory

/**
 * Makes sure the provider registered as "BC" is Bouncy Castle's own.
 */
object Crypto {
    @Volatile private var done = false

    @Synchronized
    fun installBouncyCastle() {
        // Runs once per process; a later change to "BC" is not undone.
        if (done) return
        // A different provider registered under "BC" is replaced by Bouncy Castle.
        val existing = java.security.Security.getProvider("BC")
        if (existing != null && existing !is org.bouncycastle.jce.provider.BouncyCastleProvider) {
            java.security.Security.removeProvider("BC")
        }
        // This is read again after any removal. If Bouncy Castle was already registered, nothing
        // is added.
        val cur = java.security.Security.getProvider("BC")
        if (cur !is org.bouncycastle.jce.provider.BouncyCastleProvider) {
            java.security.Security.addProvider(org.bouncycastle.jce.provider.BouncyCastleProvider())
        }
        done = true
    }

    /**
     * This does not install the provider. It returns false when "BC" is absent or lacks X25519.
     */
    fun bcHasX25519(): Boolean = try {
        KeyFactory.getInstance("X25519", "BC"); true
    } catch (e: Exception) {
        false
    }
}
