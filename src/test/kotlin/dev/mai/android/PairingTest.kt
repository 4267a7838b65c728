package dev.mai.android

import android.app.Activity
import android.provider.MediaStore
import com.google.zxing.BarcodeFormat
import com.google.zxing.client.j2se.MatrixToImageWriter
import com.google.zxing.qrcode.QRCodeWriter
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PairingTest {
    /** scanQr answered by a camera shot of a QR holding [text]; the page's answer. */
    private fun Home.scan(text: String): JSONObject {
        // The call is async: its answer reaches the page later through maiResolve.
        bridge.callAsync("scan", "scanQr", "{}")
        pumpUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }
        // The camera intent names where the shot should go, and a 400×400 PNG of the QR is written
        // there before the result is delivered.
        val shot = shadowOf(activity).nextStartedActivityForResult.intent
        activity.contentResolver.openOutputStream(shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT)!!)!!.use {
            MatrixToImageWriter.writeToStream(QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400), "PNG", it)
        }
        shadowOf(activity).receiveResult(shot, Activity.RESULT_OK, null)
        val web = shadowOf(web)
        // The answer arrives as maiResolve("scan",json), and the JSON is cut out after the first
        // comma with the closing parenthesis dropped.
        pumpUntil { web.lastEvaluatedJavascript.orEmpty().startsWith("window.maiResolve&&maiResolve(\"scan\"") }
        return JSONObject(web.lastEvaluatedJavascript.substringAfter(",").removeSuffix(")"))
    }

    /** pairBegin with [qr], then pairTick while the words are compared; the phrase and the end state. */
    private fun Home.pair(qr: String): Pair<String, JSONObject> {
        val phrase = async("pairBegin", JSONObject().put("qr", qr).toString()).getJSONArray("phrase")
        var st = async("pairTick")
        // Polls every 20 ms while the state is "compare"; the loop ends at any other state.
        while (st.getString("state") == "compare") { Thread.sleep(20); st = async("pairTick") }
        // The phrase's words joined by single spaces, matching how the machine prints its expected
        // words.
        return List(phrase.length()) { phrase.getString(it) }.joinToString(" ") to st
    }

    @Test
    fun pairsByQrThenOpensTheMachineThroughTheTunnelAndRevokesOverIt() = StandIn("relay.js", "8451").use { relay ->
        relay.line("relay ")
        StandIn("machine.js", "8458", "--relay", "wss://localhost:8451/r").use { machine ->
            val link = machine.line("pair ")
            val home = Home()
            assertEquals(link, home.scan(link).optString("text"))
            val (phrase, done) = home.pair(link)
            // Both sides must derive the same words.
            assertEquals(phrase, machine.line("phone ").substringAfter("expected words: "))
            assertEquals("done", done.getString("state"))
            // Pairing the same machine again keeps one connection, the new one, made active.
            val id = home.pair(link).second.getString("id")
            val list = home.sync("listConnections")
            assertEquals(id, list.getString("activeId"))
            assertEquals(1, list.getJSONArray("connections").length())
            assertEquals("relay", list.getJSONArray("connections").getJSONObject(0).getString("kind"))

            home.sync("openConnection", """{"id":"$id"}""")
            val web = shadowOf(home.web)
            home.pumpUntil { web.lastLoadedUrl.orEmpty().startsWith("http") }
            // The page is loaded from a loopback port, with the redeemed token and embed=android
            // in the query.
            assertTrue(web.lastLoadedUrl, Regex("""http://127\.0\.0\.1:\d+/\?token=ac_\w+&embed=android""").matches(web.lastLoadedUrl))
            // The machine's API answers through the tunnel with the redeemed token.
            val test = home.async("testConnection", JSONObject().put("url", web.lastLoadedUrl.substringBefore("&")).toString())
            assertEquals("Connected", test.getString("headline"))
            assertEquals("200", machine.line("GET /api/tabs"))
            // A page this phone cannot take in as fast as it arrives: past its cap the stream ends on the machine too.
            machine.send("session add big " + "x".repeat(8 shl 20))
            Socket().use { s ->
                s.receiveBufferSize = 4096
                s.connect(InetSocketAddress("127.0.0.1", URI(web.lastLoadedUrl).port))
                // Requests the page's query path straight from the tunnel's loopback port.
                s.getOutputStream().write("GET /${web.lastLoadedUrl.substringAfterLast('/')} HTTP/1.1\r\nHost: x\r\n\r\n".toByteArray())
                assertEquals("200", machine.line("GET / "))
                assertTrue(machine.line("stream ").endsWith("ended by the phone"))
            }

            val gone = home.async("disconnectConnection", """{"id":"$id"}""")
            assertTrue(gone.getBoolean("revoked"))
            assertTrue(machine.line("revoked ").startsWith("g"))
            // After the revoke, no tunnel is active.
            assertEquals("", Tunnel.shared.activeId())
            assertEquals(0, home.sync("listConnections").getJSONArray("connections").length())
        }
    }
}
