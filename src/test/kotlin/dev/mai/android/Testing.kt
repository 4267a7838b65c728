package dev.mai.android

import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** HomeActivity as the launcher starts it, with the page's side of the bridge. */
class Home(intent: Intent = Intent()) {
    init { AndroidKeyStore.install() }
    val controller = Robolectric.buildActivity(HomeActivity::class.java, intent).setup()
    val activity: HomeActivity get() = controller.get()
    val web: WebView get() = activity.findViewById(R.id.web)
    val bridge get() = shadowOf(web).getJavascriptInterface("MaiNative") as NativeBridge
    /** Every `maiEmit(name, json)` the page got. */
    val emits = mutableListOf<Pair<String, JSONObject>>()
    private val answers = mutableMapOf<String, JSONObject>()
    private var seen: String? = null
    private var n = 0

    fun sync(method: String, args: String = "{}") = JSONObject(bridge.callSync(method, args))

    /** Calls [method] and runs the main looper until the page gets its answer. */
    fun async(method: String, args: String = "{}", timeoutMs: Long = 30_000): JSONObject {
        val id = "t${++n}"
        bridge.callAsync(id, method, args)
        val until = System.currentTimeMillis() + timeoutMs
        while (id !in answers) {
            check(System.currentTimeMillis() < until) { "no answer to $method" }
            pump()
        }
        return answers.remove(id)!!
    }

    /** Runs the main looper once (or waits a moment), noting answers and emits the page gets. */
    fun pump() {
        val looper = shadowOf(Looper.getMainLooper())
        if (looper.isIdle) Thread.sleep(10) else looper.runOneTask()
        val js = shadowOf(web).lastEvaluatedJavascript ?: return
        if (js === seen) return
        seen = js
        Regex("""^window\.mai(Resolve|Emit)&&mai\w+\("([^"]*)",(.*)\)$""", RegexOption.DOT_MATCHES_ALL).find(js)?.let {
            val (kind, key, json) = it.destructured
            if (kind == "Resolve") answers[key] = JSONObject(json) else emits.add(key to JSONObject(json))
        }
    }

    fun pumpUntil(timeoutMs: Long = 30_000, done: () -> Boolean) {
        val until = System.currentTimeMillis() + timeoutMs
        while (!done()) { check(System.currentTimeMillis() < until) { "timed out" }; pump() }
    }
}

/** A node stand-in from stubs/, for one test; its printed lines are read with [line]. */
class StandIn(vararg args: String) : AutoCloseable {
    private val p = ProcessBuilder(listOf("node") + args).directory(File("stubs")).redirectErrorStream(true).start()
    private val lines = LinkedBlockingQueue<String>()
    init { thread(isDaemon = true) { p.inputStream.bufferedReader().forEachLine { lines.add(it) } } }

    /** The rest of the next printed line that starts with [prefix]. */
    fun line(prefix: String, timeoutMs: Long = 20_000): String {
        val until = System.currentTimeMillis() + timeoutMs
        while (true) {
            val l = lines.poll(until - System.currentTimeMillis(), TimeUnit.MILLISECONDS) ?: error("no '$prefix' line from ${p.info().arguments().orElse(null)?.toList()}")
            if (l.startsWith(prefix)) return l.removePrefix(prefix).trim()
        }
    }

    fun send(command: String) = p.outputStream.run { write("$command\n".toByteArray()); flush() }

    override fun close() { p.destroy(); p.waitFor(5, TimeUnit.SECONDS) }
}
