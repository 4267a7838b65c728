/*
 * Tests the update gate and the updater against the updates.js process, started through StandIn
 * for the tests that need it. Calls go through HomeActivity's bridge (checkUpdate, gateStatus,
 * startUpdate) or straight to AppGate.decide and Updater.download. The install grant is set on
 * Robolectric's package manager shadow, and the activities the app starts are read back from the
 * activity's shadow in the order they were started.
 */
package dev.mai.android

import android.content.Intent
import android.provider.Settings
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Updates against stubs/updates.js on 443, reached as updates.example. */
@RunWith(RobolectricTestRunner::class)
class UpdatesTest {
    private val apkUrl = "https://updates.example/mai-0.30.0.apk"
    /**
     * Publishes 0.30.0 with any extra options and blocks until the process prints a line beginning
     * with "updates", so no test calls it before that line.
     */
    private fun host(vararg opts: String) = StandIn("updates.js", "0.30.0", *opts).also { it.line("updates") }
    /**
     * Each call takes the next started intent off the shadow, so successive calls give successive
     * intents.
     */
    private fun Home.started(): Intent = shadowOf(activity).nextStartedActivity
    // Robolectric keeps this grant from one test to the next.
    private fun Home.mayInstall(yes: Boolean) = shadowOf(activity.packageManager).setCanRequestPackageInstalls(yes)

    @Test
    fun checkBlocksOnANewerVersionEmitsTheGateAndFailsOpenToTheLastDecision() {
        // With installs not allowed, the decision is expected to report canInstall false even
        // though it blocks.
        val home = Home().apply { mayInstall(false) }
        assertEquals("never checked", home.sync("gateStatus").getString("why"))
        host().use {
            val d = home.async("checkUpdate")
            assertTrue(d.getBoolean("blocked"))
            assertEquals("0.30.0", d.getString("required"))
            assertEquals(apkUrl, d.getString("url"))
            assertEquals("mai 0.30.0 for testing", d.getString("notes"))
            assertFalse(d.getBoolean("canInstall"))
            // The gate event reaches the page after the answer, so the test pumps until it
            // arrives; pumpUntil throws after 30 seconds.
            home.pumpUntil { home.emits.any { it.first == "gate" } }
        }
        // The host is gone: the cached manifest still decides.
        assertTrue(home.async("checkUpdate").getBoolean("blocked"))
        assertTrue(home.sync("gateStatus").getBoolean("blocked"))
    }

    @Test
    fun startUpdateAsksForTheInstallPermissionThenHandsTheVerifiedApkToTheInstaller() = host().use {
        val home = Home().apply { mayInstall(false) }
        // Without the grant the call does not install; it opens the unknown-sources settings
        // screen, and the test then grants as the user would there.
        val first = home.async("startUpdate")
        assertFalse(first.getBoolean("installing"))
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, home.started().action)
        home.mayInstall(true)
        assertTrue(home.async("startUpdate").getBoolean("installing"))
        val i = home.started()
        assertEquals(Intent.ACTION_VIEW, i.action)
        // The APK is handed over as a content URI named after the version. Its cache file must be
        // non-empty, so the bytes were really downloaded.
        assertEquals("content://ad.mai.app.updates/updates/mai-update-0.30.0.apk", i.dataString)
        assertEquals("application/vnd.android.package-archive", i.type)
        assertTrue(i.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertTrue(File(home.activity.cacheDir, "mai-update-0.30.0.apk").length() > 0)
    }

    @Test
    fun updaterRefusesWhatItCannotVerifyAndLeavesNoFile() {
        val ctx = RuntimeEnvironment.getApplication()
        val file = File(ctx.cacheDir, "mai-update-0.30.0.apk")
        val sha = "0".repeat(64)
        // Runs Updater.download, expects null, and returns the last message given to its error
        // callback, or an empty string if none came.
        fun fail(d: AppGate.Decision): String { var e = ""; assertEquals(null, Updater.download(ctx, d) { e = it }); return e }
        val d = AppGate.Decision(true, "0.30.0", apkUrl, sha)
        // An empty digest and an empty url both count as unverifiable and give the same message.
        assertEquals("the update has no verifiable download", fail(d.copy(sha256 = "")))
        assertEquals("the update has no verifiable download", fail(d.copy(url = "")))
        // Nothing listens on 443 yet.
        assertEquals("download failed: ConnectException", fail(d))
        // A failed download leaves no file at the version's cache path.
        assertFalse(file.exists())
        host("--no-digest").use {
            assertEquals("download HTTP 404", fail(d.copy(url = "https://updates.example/nope.apk")))
            // The host serves bytes that do not hash to 64 zeros, so the download is refused and
            // its file removed.
            assertEquals("digest mismatch — the download does not match the manifest", fail(d))
            assertFalse(file.exists())
            // Without a digest the bridge opens the release page outside instead.
            val home = Home()
            assertTrue(home.async("startUpdate").getBoolean("external"))
            // The started intent's data is the APK url itself.
            assertEquals(apkUrl, home.started().dataString)
        }
    }

    @Test
    fun decideBlocksOnlyOnAValidStrictlyNewerVersion() {
        // d puts one entry under apps.android-sideload, with 0.29.0 installed by default; v sets
        // only the entry's version.
        fun d(entry: String, installed: String = "0.29.0") =
            AppGate.decide("""{"apps":{"android-sideload":$entry}}""", "android-sideload", installed)
        fun v(version: String) = d("""{"version":"$version"}""")
        // A broken or foreign manifest allows.
        assertEquals("manifest is not JSON", AppGate.decide("<html>", "android-sideload", "0.29.0").why)
        assertEquals("manifest has no apps", AppGate.decide("{}", "android-sideload", "0.29.0").why)
        assertEquals("nothing published for android-sideload", AppGate.decide("""{"apps":{"play":{"version":"9.0.0"}}}""", "android-sideload", "0.29.0").why)
        assertEquals("unreadable required version", v("0.30").why)
        assertEquals("unreadable installed version", d("""{"version":"0.30.0"}""", "").why)
        // Numeric per part, equal or older allows; a pre-release counts as its release.
        assertEquals("0.29.0 is current", v("0.29.0").why)
        assertFalse(v("0.28.9").blocked)
        // Parts compare as numbers: 0.9.0 published over 0.10.0 installed allows, while 0.10.0
        // over 0.9.0 blocks below, though as strings "0.10.0" sorts before "0.9.0".
        assertFalse(d("""{"version":"0.9.0"}""", "0.10.0").blocked)
        // 0.30.0-beta.1 counts as 0.30.0, equal to the installed 0.30.0, so nothing blocks.
        assertFalse(d("""{"version":"0.30.0-beta.1"}""", "0.30.0").blocked)
        assertTrue(d("""{"version":"0.10.0"}""", "0.9.0").blocked)
        // The leading v and the -rc.1 suffix are both dropped from the reported required version.
        assertEquals("0.30.0", v("v0.30.0-rc.1").required)
        // Blocked with a non-https link or a malformed digest: blanked, not unblocked.
        val b = d("""{"version":"0.30.0","url":"http://x/a.apk","sha256":"${"AB".repeat(32)}"}""")
        assertTrue(b.blocked)
        assertEquals("", b.url)
        // A valid hex digest in upper case comes back lowercased.
        assertEquals("ab".repeat(32), b.sha256)
        // Sixty-four g's are not hex, so the digest is blanked.
        assertEquals("", d("""{"version":"0.30.0","sha256":"${"g".repeat(64)}"}""").sha256)
    }
}
