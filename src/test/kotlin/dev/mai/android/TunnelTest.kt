/*
 * Drives Tunnel with Fake dialers built by the factory it is given, so the port in each base URL
 * shows which dialer served it. The first test expects one dialer to serve repeat calls for an id
 * while it is up. It expects the old dialer to be closed when another id asks, a down dialer to be
 * replaced, and close to clear the active id. The second expects a failing open to pass its
 * message through and leave no active id; a relay route then gives an empty base URL while a
 * direct connection keeps its own.
 */
package dev.mai.android

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class TunnelTest {
    private val route = RelayRoute("localhost", 443, true, "0".repeat(32), "SHA256:x", "k", "d".repeat(64), 1, "s")

    /** Counts what the tunnel asks of its dialers; each dialer answers with its own port. */
    private class Fake(val port: Int, val fail: Boolean = false) : Tunnel.Dialer {
        var up = false; var closed = 0
        override fun open(route: RelayRoute): Int { if (fail) throw java.io.IOException("[relay] no"); up = true; return port }
        override fun close() { up = false; closed++ }
        override fun isUp() = up
    }

    @Test
    fun reusesTheDialerWhileUpForTheSameIdAndReopensOtherwise() {
        val made = mutableListOf<Fake>()
        // Each new Fake takes 20000 plus the count made so far, so the first, second and third
        // dialers answer 20000, 20001 and 20002.
        val t = Tunnel { Fake(20000 + made.size).also { made += it } }
        assertEquals("http://127.0.0.1:20000", t.baseUrlFor("a", route))
        assertEquals("http://127.0.0.1:20000", t.baseUrlFor("a", route))
        assertEquals(1, made.size)
        // Another connection closes the first dialer.
        assertEquals("http://127.0.0.1:20001", t.baseUrlFor("b", route))
        assertEquals(1, made[0].closed)
        assertEquals("b", t.activeId())
        // A dialer that went down is replaced even for the same id.
        made[1].up = false
        assertEquals("http://127.0.0.1:20002", t.baseUrlFor("b", route))
        t.close()
        assertEquals("", t.activeId())
        assertEquals(1, made[2].closed)
    }

    @Test
    fun aDialerThatCannotOpenLeavesNoTunnelAndItsMessageReachesTheCaller() {
        val t = Tunnel { Fake(1, fail = true) }
        assertEquals("[relay] no", assertThrows(java.io.IOException::class.java) { t.baseUrlFor("a", route) }.message)
        assertEquals("", t.activeId())
        val direct = Connection("d", "d", ConnKind.CUSTOM, "http://10.0.0.2:8420", "ac_t")
        assertEquals("http://10.0.0.2:8420", t.baseUrlOrEmpty(direct))
        assertEquals("", t.baseUrlOrEmpty(direct.copy(route = route)))
    }
}
