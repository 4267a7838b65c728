package dev.mai.android

/**
 * The one relay tunnel this phone keeps open: at most one [Dialer] serving one connection id, reached
 * by HTTP on its loopback port.
 */
class Tunnel(private val newDialer: () -> Dialer = { WsDialer() }) {

    /** One way to open a route to a loopback port; [WsDialer] is the real one. */
    interface Dialer {
        /** Opens the route and returns the loopback port that reaches the machine; throws with a sentence. */
        fun open(route: RelayRoute): Int
        fun close()
        fun isUp(): Boolean
    }

    private var dialer: Dialer? = null
    private var id = ""
    private var port = 0

    /**
     * `http://127.0.0.1:<port>` for connection [id] over [route]. The dialer is reused while it is up
     * for that id; otherwise it is closed and a new one opened.
     */
    @Synchronized
    fun baseUrlFor(id: String, route: RelayRoute): String {
        val d = dialer
        if (d != null && this.id == id && d.isUp()) return "http://127.0.0.1:$port"
        close()
        val fresh = newDialer()
        port = try {
            fresh.open(route)
        } catch (e: Exception) {
            fresh.close()
            throw e
        }
        dialer = fresh
        this.id = id
        return "http://127.0.0.1:$port"
    }

    /** A direct connection's own base URL, or the tunnel's for a relay one; "" when it can't open. */
    fun baseUrlOrEmpty(conn: Connection): String {
        val route = conn.route ?: return conn.baseUrl
        return try { baseUrlFor(conn.id, route) } catch (e: Exception) { "" }
    }

    /** The connection id the tunnel serves, or "" when none is open. */
    @Synchronized
    fun activeId(): String = if (dialer != null) id else ""

    @Synchronized
    fun close() {
        try { dialer?.close() } catch (_: Exception) {}
        dialer = null
        id = ""
        port = 0
    }

    companion object {
        /** The app's tunnel. */
        val shared = Tunnel()
    }
}
