package dev.mai.android

import android.content.Context
import java.util.UUID
import org.json.JSONArray

/**
 * The connection list (one sealed blob) plus the active selection.
 * A corrupted blob reads as an empty list, never a crash.
 */
class ConnectionStore(ctx: Context) {
    /**
     * The application context keeps the store from holding an Activity alive.
     */
    private val prefs = ctx.applicationContext.getSharedPreferences("mai.connections", Context.MODE_PRIVATE)

    fun all(): List<Connection> {
        val blob = prefs.getString(K_BLOB, "").orEmpty()
        if (blob.isEmpty()) return emptyList()
        // A blob that fails to open reads as empty, and the next save() or touch() then writes a
        // list holding only its own rows.
        val json = SecretBox.open(blob) ?: return emptyList()
        return try {
            val arr = JSONArray(json)
            (0 until arr.length()).map { Connection.fromStoredJson(arr.getJSONObject(it)) }
        } catch (e: Exception) {
            emptyList()
        }
    }

    fun byId(id: String): Connection? = all().find { it.id == id }

    fun activeId(): String = prefs.getString(K_ACTIVE, "").orEmpty()

    /**
     * The stored active id if it still names a row, else the most recently
     * used or created row, else null (empty store).
     */
    fun active(): Connection? {
        val all = all()
        if (all.isEmpty()) return null
        // Recency is the later of lastUsedMs and createdMs. For (lastUsed 50, created 10) and
        // (lastUsed 0, created 100), the second wins at 100. On a tie, the first row wins.
        return all.find { it.id == activeId() } ?: all.maxByOrNull { maxOf(it.lastUsedMs, it.createdMs) }
    }

    fun setActive(id: String) {
        prefs.edit().putString(K_ACTIVE, id).apply()
    }

    /** Insert or replace by id. */
    fun save(c: Connection) {
        val all = all().toMutableList()
        val i = all.indexOfFirst { it.id == c.id }
        if (i >= 0) all[i] = c else all.add(c)
        write(all)
    }

    /** Bump lastUsedMs and make this connection the active one. */
    fun touch(id: String) {
        val all = all().toMutableList()
        val i = all.indexOfFirst { it.id == id }
        // An unknown id changes nothing, neither the list nor the active id.
        if (i < 0) return
        all[i] = all[i].copy(lastUsedMs = System.currentTimeMillis())
        write(all)
        setActive(id)
    }

    fun delete(id: String) {
        write(all().filter { it.id != id })
        // all() is read again after the write, so the fallback comes from the remaining rows. An
        // empty store sets the active id to "".
        if (activeId() == id) setActive(all().firstOrNull()?.id ?: "")
    }

    private fun write(all: List<Connection>) {
        val arr = JSONArray()
        all.forEach { arr.put(it.toStoredJson()) }
        prefs.edit().putString(K_BLOB, SecretBox.seal(arr.toString())).apply()
    }

    /** A label from the URL's host with ".ts.net" / ".local" suffixes
     *  stripped, the kind's label as the last resort; made unique. */
    fun suggestLabel(parsed: MaiUrl.Parsed, kind: ConnKind): String {
        val h = parsed.host
        val base = when {
            // "box.tail.ts.net" becomes "box", while "a.b.local" keeps its inner dot and becomes
            // "a.b".
            h.endsWith(".ts.net") -> h.substringBefore('.')
            h.endsWith(".local") -> h.removeSuffix(".local")
            else -> h
        }
        return uniqueLabel(base.ifEmpty { kind.label })
    }

    /** Suffix " 2" / " 3"… until unique (case-insensitive). */
    fun uniqueLabel(base: String): String {
        val taken = all().map { it.label.lowercase() }.toSet()
        if (base.lowercase() !in taken) return base
        var n = 2
        // With "Home" and "home 2" taken, "Home" becomes "Home 3".
        while ("$base $n".lowercase() in taken) n++
        return "$base $n"
    }

    fun rename(id: String, label: String): Boolean {
        val c = byId(id) ?: return false
        // The label is trimmed and capped at 48 characters, and a blank one keeps the old label.
        // It is not made unique.
        save(c.copy(label = label.trim().take(48).ifEmpty { c.label }))
        return true
    }

    /**
     * "c" plus 12 hex characters of a random UUID, 13 characters in all.
     */
    fun newId(): String = "c" + UUID.randomUUID().toString().replace("-", "").take(12)

    companion object {
        private const val K_ACTIVE = "active"
        private const val K_BLOB = "blob"
    }
}
