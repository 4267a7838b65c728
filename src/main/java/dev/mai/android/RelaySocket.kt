package dev.mai.android

/**
 * The relay's transport: open(url) -> conn, send(text), close(). Frames are whole text messages.
 */
interface RelaySocket {
    interface Conn {
        fun send(text: String)
        fun close()
    }

    /**
     * Open a relay. onText gets one complete frame; onClose runs when the connection has ended.
     */
    fun open(url: String, onText: (String) -> Unit, onClose: () -> Unit): Conn

    /**
     * The okhttp instance is built once, when the companion object is first used.
     */
    companion object {
        /** The default transport, backed by okhttp. */
        val okhttp: RelaySocket = OkRelaySocket()
    }
}
