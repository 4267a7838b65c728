package dev.mai.android

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The connection jobs as the page calls them, against the machine stand-in where one is needed. */
@RunWith(RobolectricTestRunner::class)
class ConnectionsTest {
    private val home = Home()

    private fun save(url: String, label: String = "") =
        home.sync("saveConnection", """{"url":"$url","label":"$label","acceptCleartext":true}""").getString("id")

    @Test
    fun inspect() {
        val r = home.sync("inspect", """{"url":"localhost:8433/?token=ac_1"}""")
        assertEquals("http://localhost:8433/", r.getString("baseUrl"))
        assertEquals("loopback", r.getString("reach"))
        assertEquals("On this device, or through a tunnel that ends on it.", r.getString("sentence"))
        assertEquals("localhost", r.getString("suggestedLabel"))
    }

    @Test
    fun testConnection() = StandIn("machine.js", "8433").use { m ->
        val r = home.async("testConnection", """{"url":"${m.line("direct")}"}""")
        assertTrue(r.getBoolean("result"))
        assertEquals("Connected", r.getString("headline"))
        assertEquals("mai is reachable and the token works. 2 sessions.", r.getString("detail"))
    }

    @Test
    fun saveConnection() {
        assertTrue(home.sync("saveConnection", """{"url":"http://localhost:8433/"}""").getString("error").startsWith("That address has no token"))
        assertEquals("cleartext_unconfirmed", home.sync("saveConnection", """{"url":"http://127.0.0.1:8433/?token=ac_1"}""").getString("error"))
        save("http://127.0.0.1:8433/?token=ac_1", " ")
        save("http://127.0.0.1:8433/?token=ac_2")
        assertEquals(listOf("127.0.0.1", "127.0.0.1 2"), home.activity.store().all().map { it.label })
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("mai.connections", 0).all.toString()
        assertFalse(prefs, "ac_" in prefs)
    }

    @Test
    fun listConnections() {
        val a = save("http://localhost:8433/?token=ac_1", "Desk")
        save("http://localhost:8434/?token=ac_2", "Laptop")
        home.activity.store().setActive(a)
        val list = home.sync("listConnections")
        assertEquals(2, list.getJSONArray("connections").length())
        assertEquals(a, list.getString("activeId"))
        assertEquals("Desk", home.sync("activeConnection").getJSONObject("connection").getString("label"))
        assertFalse("ac_" in list.toString())
    }

    @Test
    fun renameConnection() {
        val id = save("http://localhost:8433/?token=ac_1", "Desk")
        assertEquals("Give it a name.", home.sync("renameConnection", """{"id":"$id","label":"  "}""").getString("error"))
        home.sync("renameConnection", """{"id":"$id","label":" Laptop "}""")
        assertEquals("Laptop", home.activity.store().byId(id)!!.label)
    }

    @Test
    fun deleteConnection() {
        val id = save("http://localhost:8433/?token=ac_1")
        home.sync("deleteConnection", """{"id":"$id"}""")
        assertEquals(emptyList<Connection>(), home.activity.store().all())
    }

    @Test
    fun openConnectionAndOpenItAgainOnTheNextStart() {
        save("http://localhost:8433/?token=ac_1", "Desk")
        val id = save("http://localhost:8434/?token=ac_2", "Laptop")
        val url = "http://localhost:8434//?token=ac_2&embed=android"
        home.sync("openConnection", """{"id":"$id"}""")
        home.pumpUntil { shadowOf(home.web).lastLoadedUrl == url }
        assertEquals(id, home.sync("activeConnection").getJSONObject("connection").getString("id"))
        val again = Home()
        again.pumpUntil { shadowOf(again.web).lastLoadedUrl == url }
    }

    @Test
    fun disconnectConnection() = StandIn("machine.js", "8433").use { m ->
        val token = m.line("direct").substringAfter("token=")
        m.send("grants")
        val grant = "g" + m.line("g").substringBefore(' ')
        val base = "http://127.0.0.1:8433/"
        home.activity.store().save(Connection("c1", "Desk", ConnKind.CUSTOM, base, token, grantId = grant))
        home.activity.store().save(Connection("c2", "Old", ConnKind.CUSTOM, base, token))
        val r = home.async("disconnectConnection", """{"id":"c1"}""")
        assertTrue(r.getBoolean("revoked"))
        assertTrue(Probe.test(base, token).authFailed)
        val old = home.async("disconnectConnection", """{"id":"c2"}""")
        assertFalse(old.getBoolean("revoked"))
        assertTrue(old.getString("note").contains("Settings → Remote on that machine"))
        assertEquals(emptyList<Connection>(), home.activity.store().all())
    }
}
