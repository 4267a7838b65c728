/*
 * Tests of Probe.test, which turns what an address answers into a headline, a detail, a version
 * and an authFailed flag. A small loopback HTTP server plays each reply. It reads one request
 * head, answers from its path map and closes the socket. Each test path stands for one kind of
 * reply and is checked against the sentence the user would see. A separate test checks that
 * addresses which cannot be reached report where they failed.
 */
package dev.mai.android

import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Serves each path of [answers] (status, content type, body; `/api/version` answers "0.29.0" unless
 * named), then closes the connection without saying so, as a server does with an idle one.
 */
private class Answers(port: Int, private val answers: Map<String, Triple<Int, String, String>>) : AutoCloseable {
    /**
     * Bound to loopback only, with a backlog of 50.
     */
    private val server = ServerSocket(port, 50, InetAddress.getLoopbackAddress())

    init {
        thread(isDaemon = true) {
            while (true) {
                // Closing the server makes accept throw, which ends the loop and the thread.
                val s = try { server.accept() } catch (_: Exception) { break }
                s.use {
                    // Reads header lines up to the blank line that ends the head; any request body
                    // is not read.
                    val head = s.getInputStream().bufferedReader().let { r -> generateSequence { r.readLine()?.ifEmpty { null } }.toList() }
                    // The second word of the request line is the target path.
                    val path = head.first().split(' ')[1]
                    val (code, type, body) = answers[path]
                        ?: if (path.endsWith("/api/version")) Triple(200, "text/plain", "0.29.0") else Triple(404, "text/plain", "")
                    val bytes = body.toByteArray()
                    // The reason phrase is a placeholder, and content-length lets the client read
                    // the body before the close.
                    s.getOutputStream().write("HTTP/1.1 $code X\r\ncontent-type: $type\r\ncontent-length: ${bytes.size}\r\n\r\n".toByteArray() + bytes)
                }
            }
        }
    }

    override fun close() = server.close()
}

@RunWith(RobolectricTestRunner::class)
class ProbeTest {
    private val json = "application/json"
    /**
     * Each case probes under its own path prefix, so it hits its own answers, and keeps the four
     * fields that are compared.
     */
    private fun probe(path: String) = Probe.test("http://127.0.0.1:8434$path", "ac_1").let { listOf(it.headline, it.detail, it.version, it.authFailed) }

    @Test
    fun eachReplyOfTheMachineGetsItsSentence() = Answers(8434, mapOf(
        "/two/api/tabs" to Triple(200, json, """{"tabs":[{},{}]}"""),
        "/none/api/tabs" to Triple(200, json, """{"tabs":[]}"""),
        "/refused/api/tabs" to Triple(401, json, "{}"),
        "/gone/api/tabs" to Triple(404, json, "{}"),
        "/blank/api/tabs" to Triple(200, json, ""),
        "/broken/api/tabs" to Triple(500, json, "{}"),
        "/page/api/version" to Triple(502, "text/plain", "<html>Sign in to the wifi</html>"),
        "/down/api/version" to Triple(503, json, "{}"),
    )).use {
        val notMai = "Something answered, but it isn't mai"
        // Each probe takes a fresh connection: the one before was dropped by the server.
        assertEquals(listOf("Connected", "mai is reachable and the token works. 2 sessions.", "0.29.0", false), probe("/two"))
        assertEquals("mai is reachable and the token works. No sessions open yet.", probe("/none")[1])
        // A 401 from /api/tabs sets authFailed, and the version is still reported.
        assertEquals(listOf("mai is there, but it refused this token", "0.29.0", true), probe("/refused").let { listOf(it[0], it[2], it[3]) })
        assertEquals(listOf(notMai, "It has no /api/tabs. Check the port — mai picks a free one at setup, so it is not always 8420."), probe("/gone").take(2))
        // An empty 200 body is not mai, even though the version was read.
        assertEquals(listOf(notMai, "0.29.0"), probe("/blank").let { listOf(it[0], it[2]) })
        assertEquals(listOf("mai answered with an error", "HTTP 500 from /api/tabs."), probe("/broken").take(2))
        // A page is "not mai" even when it comes with an error code.
        assertEquals(listOf(notMai, ""), probe("/page").let { listOf(it[0], it[2]) })
        assertEquals(listOf("That address answered with an error", "HTTP 503. If a proxy sits in front of mai, check it is forwarding to mai's port."), probe("/down").take(2))
    }

    @Test
    fun anAddressThatCannotBeReachedSaysWhere() {
        // Nothing listens on port 8439, so the headline names the host that was tried.
        assertEquals("Nothing is listening at 127.0.0.1", Probe.test("http://127.0.0.1:8439", "t").headline)
        // The hosts file the tests run with knows no other names.
        val r = Probe.test("http://box.local:8420", "t")
        assertEquals("Can't find “box.local”", r.headline)
        assertEquals("Local network names only resolve on the same wifi. Try the machine's IP address instead.", r.detail)
    }
}
