package dev.mai.android

import org.junit.Assert.assertEquals
import org.junit.Test

class AccessTest {
    /** Answers every post with [code] and notes what was sent. */
    private class Fake(val code: Int) : Http {
        val sent = mutableListOf<String>()
        override fun post(url: String, body: String, bearer: String): HttpResp { sent += "$url $body $bearer"; return HttpResp(code, "") }
        override fun get(url: String) = error("no get")
    }

    private fun revoke(code: Int, base: String = "http://m", grant: String = "g1") =
        Fake(code).let { it to Access.revokeSelf(it, base, "ac_1", grant) }

    @Test
    fun revokesItsOwnGrantOrSaysWhereToRemoveIt() {
        val (http, ok) = revoke(200)
        assertEquals(listOf("""http://m/api/remote/access/revoke {"id":"g1"} ac_1"""), http.sent)
        assertEquals(Access.Result(true, ""), ok)
        // A grant the machine no longer knows is as good as dropped.
        assertEquals(Access.Result(true, ""), revoke(401).second)
        assertEquals("That machine answered but did not remove this phone's access (HTTP 599). Remove it in mai → Settings → Remote.", revoke(599).second.note)
        // Nothing to name, or nowhere to send it: no request, and the grant is said to stay.
        for ((http2, r) in listOf(revoke(200, grant = ""), revoke(200, base = ""))) {
            assertEquals(emptyList<String>(), http2.sent)
            assertEquals(false, r.revoked)
        }
        assertEquals("Couldn't reach that machine, so its access is still granted. Remove this phone in mai → Settings → Remote when you can.", revoke(200, base = "").second.note)
    }
}
