/*
 * Robolectric tests of how the demo screen and the home screen's WebView answer requests and
 * links. The first test opens the demo through the openDemo bridge call. It then drives the
 * WebView client directly: shouldInterceptRequest either serves bundled assets or returns 404, and
 * shouldOverrideUrlLoading decides whether a link stays in the WebView, opens a browser or starts
 * HomeActivity. The second test saves and opens a connection and waits for the home page to load
 * that origin. It then checks which requests get the bundle's hashed script and which are left to
 * the network by returning null.
 */
package dev.mai.android

import android.app.Activity
import android.content.Intent
import android.view.ViewGroup
import android.webkit.WebView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DemoTest {
    /**
     * Path of the hashed script relative to the origin. The same file sits under demo/ in the
     * app's assets, so its bytes are the expected response.
     */
    private val script = "app/demo.c6a15838b711a615.js"

    /**
     * Reads a whole asset so that responses can be compared byte for byte.
     */
    private fun Activity.asset(name: String) = assets.open(name).readBytes()

    @Test
    fun theDemoServesItsBundleOnlyAndItsLinksAndBackLeaveToHome() {
        val home = Home()
        home.sync("openDemo")
        // The demo is built from the Intent that the home activity started after openDemo, not
        // from a fresh Intent.
        val demo = Robolectric.buildActivity(DemoActivity::class.java, shadowOf(home.activity).nextStartedActivity).setup().get()
        val web = demo.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        assertEquals(DemoRoute.START_URL, shadowOf(web).lastLoadedUrl)
        val client = shadowOf(web).webViewClient
        fun get(method: String, url: String) = client.shouldInterceptRequest(web, webRequest(method, url))!!
        get("GET", DemoRoute.START_URL).let {
            assertEquals("text/html", it.mimeType)
            assertArrayEquals(demo.asset("demo/index.html"), it.data.readBytes())
        }
        get("GET", "${DemoRoute.ORIGIN}/$script").let {
            assertEquals("text/javascript", it.mimeType)
            assertArrayEquals(demo.asset("demo/$script"), it.data.readBytes())
        }
        // Each of these must get a 404: an unknown script, a percent-encoded path that decodes to
        // the real one, a POST, and an explicit :443 port after the origin.
        for ((m, url) in listOf("GET" to "/app/x.js", "GET" to "/%61pp/demo.c6a15838b711a615.js", "POST" to "/", "GET" to ":443/"))
            assertEquals(url, 404, get(m, DemoRoute.ORIGIN + url).statusCode)
        assertEquals(404, get("GET", DemoRoute.PRIVACY_URL).statusCode)

        fun link(url: String) = client.shouldOverrideUrlLoading(web, webRequest("GET", url))
        fun next() = shadowOf(demo).nextStartedActivity
        // Returning false keeps the navigation in the WebView; returning true means the client
        // handled it itself.
        assertFalse(link("${DemoRoute.ORIGIN}/?embed=android"))
        assertTrue(link("https://elsewhere.example/"))
        // The outside link is swallowed and starts nothing.
        assertNull(next())
        assertTrue(link(DemoRoute.PRIVACY_URL))
        assertEquals(Intent.ACTION_VIEW to DemoRoute.PRIVACY_URL, next().let { it.action to it.dataString })
        fun leftWith(screen: String?) = next().let {
            assertEquals(HomeActivity::class.java.name, it.component?.className)
            assertTrue(it.getBooleanExtra("stay", false))
            assertEquals(screen, it.getStringExtra("screen"))
        }
        assertTrue(link("mai-app://leave-demo"))
        leftWith(null)
        assertTrue(demo.isFinishing)
        assertTrue(link("mai-app://Connect/x"))
        leftWith("connect")
        // Back also leaves to home, with no screen extra.
        demo.onBackPressed()
        leftWith(null)
    }

    @Test
    fun homeAnswersTheOpenConnectionsHashedAssetsFromTheBundleAndTheRestFromTheNetwork() {
        val home = Home()
        val client = shadowOf(home.web).webViewClient
        val origin = "http://127.0.0.1:8470"
        val hit = "$origin/$script"
        fun ask(method: String, url: String) = client.shouldInterceptRequest(home.web, webRequest(method, url))
        // Before any connection is open, even the hashed script is not intercepted.
        assertNull(ask("GET", hit))
        val id = home.sync("saveConnection", """{"url":"$origin?token=ac_t","acceptCleartext":true}""").getString("id")
        home.sync("openConnection", """{"id":"$id"}""")
        home.pumpUntil { shadowOf(home.web).lastLoadedUrl.startsWith(origin) }
        ask("GET", hit)!!.let {
            assertEquals("text/javascript", it.mimeType)
            assertArrayEquals(home.activity.asset("demo/$script"), it.data.readBytes())
        }
        for ((m, url) in listOf("POST" to hit, "GET" to "$hit?v=1", "GET" to "http://localhost:8470/$script",
                "GET" to "$origin/app/demo.0000000000000000.js", "GET" to "$origin/demo/$script", "GET" to "$origin/api/version"))
            assertNull("$m $url", ask(m, url))
        // Back on the local page no origin is open.
        home.controller.newIntent(Intent().putExtra("stay", true))
        assertNull(ask("GET", hit))
    }
}
