package dev.mai.android

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ConnectionStoreTest {
    init { AndroidKeyStore.install() }
    private val store = ConnectionStore(RuntimeEnvironment.getApplication())
    private fun row(id: String, label: String = id, created: Long = 0, used: Long = 0) =
        Connection(id, label, ConnKind.CUSTOM, "http://m", "ac_$id", created, used).also(store::save)

    @Test
    fun theActiveOneIsTheChosenRowElseTheLatestAndDeleteMovesIt() {
        assertNull(store.active())
        row("a", created = 10, used = 50); row("b", created = 100); row("c", created = 100)
        // The later of used and created; the first row on a tie.
        assertEquals("b", store.active()!!.id)
        store.setActive("a")
        assertEquals("a", store.active()!!.id)
        store.touch("nope")
        assertEquals("a", store.activeId())
        store.touch("c")
        assertEquals("c", store.activeId())
        store.delete("c")
        assertEquals("a", store.activeId())
        store.delete("a"); store.delete("b")
        assertEquals("", store.activeId())
    }

    @Test
    fun labelsAreMadeUniqueIgnoringCaseAndNamedFromTheHost() {
        row("1", "Home"); row("2", "home 2")
        assertEquals("Home 3", store.uniqueLabel("Home"))
        assertEquals("HOME 3", store.uniqueLabel("HOME"))
        assertEquals("box", store.suggestLabel(MaiUrl.parse("box.tail.ts.net"), ConnKind.CUSTOM))
        assertEquals("a.b", store.suggestLabel(MaiUrl.parse("a.b.local"), ConnKind.CUSTOM))
        store.rename("1", " " + "x".repeat(60))
        assertEquals("x".repeat(48), store.byId("1")!!.label)
    }

    @Test
    fun aTamperedBlobDoesNotOpenAndTheListThenReadsEmpty() {
        val blob = SecretBox.seal("""[{"id":"a"}]""")
        assertEquals("""[{"id":"a"}]""", SecretBox.open(blob))
        val b = java.util.Base64.getDecoder().decode(blob).also { it[20] = (it[20] + 1).toByte() }
        assertNull(SecretBox.open(java.util.Base64.getEncoder().encodeToString(b)))
        row("a")
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("mai.connections", 0)
        prefs.edit().putString("blob", java.util.Base64.getEncoder().encodeToString(b)).commit()
        assertEquals(emptyList<Connection>(), store.all())
    }
}
