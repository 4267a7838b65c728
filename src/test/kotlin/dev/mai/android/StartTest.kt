/*
 * Starts HomeActivity with a connect screen extra. It checks that the local page loads at that
 * fragment with JavaScript on, that Crypto reports X25519, and that sync bridge calls answer with
 * an empty connection list, an unknown-method error and the build's version name.
 */
package dev.mai.android

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun opensItsLayoutWithTheBridgeOnTheLocalPage() {
        val home = Home(Intent().putExtra("screen", "connect"))
        assertEquals(HomeActivity.LOCAL_PAGE + "#connect", shadowOf(home.web).lastLoadedUrl)
        assertTrue(home.web.settings.javaScriptEnabled)
        assertTrue(Crypto.bcHasX25519())
        val list = home.sync("listConnections")
        assertEquals("""{"connections":[],"activeId":"","ok":true}""", list.toString())
        assertEquals("unknown method: nope", home.sync("nope").getString("error"))
        assertEquals(BuildConfig.VERSION_NAME, home.sync("appInfo").getString("version"))
    }
}
