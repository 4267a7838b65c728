// Stand-in for the phone (the app's host): runs HomeActivity under Robolectric and plays what the JVM
// lacks. The page: typed bridge calls on stdin, answers and emits printed; each URL the WebView loads
// is fetched and its load reported back to the activity's WebViewClient. The camera: `camera TEXT`
// answers a pending capture with a PNG holding a QR code of TEXT, `camera` alone with a plain PNG.
// The installer, browser and share sheet: intents printed. A permission request: the user taps
// Allow. Notifications: printed as they are posted and cancelled. Start it with `bash stubs/phone.sh`;
// type `help` for the lines it reads.
package dev.mai.android

import android.app.Activity
import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.google.zxing.BarcodeFormat
import com.google.zxing.client.j2se.MatrixToImageWriter
import com.google.zxing.qrcode.QRCodeWriter
import java.awt.image.BufferedImage
import java.net.HttpURLConnection
import java.net.URL
import javax.imageio.ImageIO
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController

/**
 * Runs as one JUnit test so that Robolectric sets up Android around it. run reads one command per
 * stdin line until end of input or quit, then pumps the main looper for 300 ms after each line.
 * observe prints whatever changed: scripts the page was given, loads, started intents and
 * services, notifications, the loader and the clipboard. The last* and shown fields remember what
 * was already printed, so each change is said once.
 */
@RunWith(RobolectricTestRunner::class)
class Phone {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var home: ActivityController<HomeActivity>
    /** The activity on top: HomeActivity, or DemoActivity while the demo runs. */
    private lateinit var top: Activity
    /**
     * The running FeedService's controller, reused until that service stops itself.
     */
    private var feed: ServiceController<FeedService>? = null
    /**
     * The pending image-capture intent; set when the app asks for a photo, cleared when a camera
     * line answers it.
     */
    private var camera: Intent? = null
    /**
     * These are compared by reference, not by content, so the same text evaluated again as a new
     * string is still reported.
     */
    private var lastJs: String? = null
    private var lastCb: Any? = null
    private var lastUrl: String? = null
    private var clip = ""
    /**
     * Notifications printed last time, keyed tag#id to their description, so notes can print only
     * the differences.
     */
    private var shown = mapOf<String, String>()
    /**
     * One counter gives both the ids of async calls and the start ids of FeedService.
     */
    private var n = 0

    @Test
    fun run() {
        // Registered before the activity is built, so any key store use during setup finds a
        // provider of that name.
        AndroidKeyStore.install()
        start(Intent())
        while (true) {
            // readLine gives null at the end of stdin, which ends the run as quit does.
            val line = readLine() ?: break
            // Splits at the first space: "sync appInfo {}" gives cmd sync and rest "appInfo {}"; a
            // line with no space gets an empty rest.
            val (cmd, rest) = line.trim().split(' ', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            try {
                when (cmd) {
                    "" -> pump(300)
                    "sync" -> rest.split(' ', limit = 2).let { say("= " + bridge().callSync(it[0], it.getOrElse(1) { "" })) }
                    "async" -> callAsync(rest)
                    "camera" -> answerCamera(rest)
                    "back" -> top.onBackPressed()
                    "start" -> start(Intent().apply { extras(this, rest) })
                    "request" -> rest.split(' ', limit = 2).let { request(it[0], it[1]) }
                    "link" -> say("link " + if (client().shouldOverrideUrlLoading(web(), webRequest("GET", rest))) "handled by the app" else "stays in the page")
                    "allow-install" -> shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
                    "wait" -> pump((rest.toDoubleOrNull() ?: 1.0).times(1000).toLong())
                    "quit" -> break
                    else -> say("lines: sync M {json} | async M {json} | camera [TEXT] | back | start {extras} | request METHOD URL | link URL | allow-install | wait SECONDS | quit")
                }
            } catch (e: Exception) {
                // A failing command is printed and the loop goes on to the next line.
                say("! ${e.javaClass.simpleName}: ${e.message}")
            }
            // Pumping after every line prints the command's effects before the next line is read.
            pump(300)
        }
    }

    /**
     * Boolean JSON values become Boolean extras and every other value a String extra. For example,
     * {"demo":true,"screen":"connect"} puts a Boolean demo and a String screen.
     */
    private fun extras(i: Intent, json: String) {
        if (json.isBlank()) return
        val o = JSONObject(json)
        o.keys().forEach { k -> (o.get(k) as? Boolean)?.let { i.putExtra(k, it) } ?: i.putExtra(k, o.getString(k)) }
    }

    /** A new start of the launcher (first start, or an intent to the running one). */
    private fun start(i: Intent) {
        i.setClass(app, HomeActivity::class.java)
        // A running activity that is not finishing gets the intent through newIntent, like a
        // second launch. Otherwise a new HomeActivity is built and set up.
        if (::home.isInitialized && !home.get().isFinishing) home.newIntent(i) else home = Robolectric.buildActivity(HomeActivity::class.java, i).setup()
        top = home.get()
        say("activity HomeActivity ${i.extras?.let { b -> b.keySet().associateWith { b.get(it) } } ?: "{}"}")
    }

    private fun bridge() = shadowOf(home.get().findViewById<WebView>(R.id.web)).getJavascriptInterface("MaiNative") as NativeBridge
    /**
     * For any top activity other than HomeActivity, the WebView is taken as the first child of its
     * content view.
     */
    private fun web(): WebView = if (top === home.get()) top.findViewById(R.id.web)
        else top.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as WebView
    private fun client() = shadowOf(web()).webViewClient

    private fun callAsync(rest: String) {
        val parts = rest.split(' ', limit = 2)
        val id = "r${++n}"
        bridge().callAsync(id, parts[0], parts.getOrElse(1) { "" })
        // Returns when the answer arrives, when a capture is pending, or after 60 seconds.
        awaitAnswer(id)
    }

    /** Pumps until [id] is answered, or a camera shot waits for a `camera` line that answers it. */
    private fun awaitAnswer(id: String) {
        val until = System.currentTimeMillis() + 60_000
        while (System.currentTimeMillis() < until && !answered(id)) {
            pump(50)
            // A pending capture parks this id in shotFor and returns to the command loop, so a
            // later camera line can answer the shot and then resume waiting for this id.
            if (camera != null) { shotFor = id; return }
        }
    }
    private var shotFor = ""

    private val answeredIds = mutableSetOf<String>()
    /**
     * remove is true only once per answer, so each answered id ends exactly one wait.
     */
    private fun answered(id: String) = answeredIds.remove(id)

    /** Runs the main looper for [ms], printing what the app does meanwhile. */
    private fun pump(ms: Long) {
        val until = System.currentTimeMillis() + ms
        val looper = shadowOf(Looper.getMainLooper())
        do {
            if (!looper.isIdle) looper.runOneTask() else Thread.sleep(10)
            observe()
        } while (System.currentTimeMillis() < until)
    }

    private fun observe() {
        val w = shadowOf(home.get().findViewById<WebView>(R.id.web))
        val js = w.lastEvaluatedJavascript
        val cb = w.lastEvaluatedJavascriptCallback
        // The look probe is the same string each time; its callback is new.
        if (js != null && (js !== lastJs || cb != null && cb !== lastCb)) {
            lastJs = js; lastCb = cb
            // Answers are printed as "= json" with their ids noted for awaitAnswer, and emits as
            // "emit name json". The look probe is answered from the page's CSS, and any other
            // script is printed as is.
            Regex("""^window\.maiResolve&&maiResolve\("([^"]*)",(.*)\)$""", RegexOption.DOT_MATCHES_ALL).find(js)?.let {
                answeredIds.add(it.groupValues[1]); say("= ${it.groupValues[2]}")
            } ?: Regex("""^window\.maiEmit&&maiEmit\("([^"]*)",(.*)\)$""", RegexOption.DOT_MATCHES_ALL).find(js)?.let {
                say("emit ${it.groupValues[1]} ${it.groupValues[2]}")
            } ?: if (js == Look.PROBE_JS) answerLook(cb) else say("js $js")
        }
        val url = w.lastLoadedUrl
        // Each URL not yet seen is printed and then played as a page load.
        if (url != null && url !== lastUrl) { lastUrl = url; say("web loads $url"); loadPage(url) }
        loader()
        intents()
        services()
        notes()
        // The text of the clipboard's first item, or empty when there is none.
        val c = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip?.getItemAt(0)?.text?.toString().orEmpty()
        if (c != clip) { clip = c; say("clipboard $c") }
    }

    private var page = ""
    /** Plays the WebView: fetches a loaded http(s) page, its scripts through the client, then reports the load. */
    private fun loadPage(url: String) {
        page = ""
        if (url.startsWith("http")) {
            val (code, body) = fetch(url)
            // fetch gives code 0 when no HTTP answer came at all, with the exception as the body.
            if (code == 0) {
                // A load that got no answer at all is what a WebView reports to onReceivedError.
                say("page error $body")
                return client().onReceivedError(web(), webRequest("GET", url, main = true), object : WebResourceError() {
                    override fun getErrorCode() = WebViewClient.ERROR_CONNECT
                    override fun getDescription(): CharSequence = body
                })
            }
            page = body
            say("page $code ${Regex("<title>(.*?)</title>").find(body)?.groupValues?.get(1) ?: body.take(80)}")
            // Each script src, resolved against the page URL, goes through the client's request
            // interception, so the app can serve it as it would inside a WebView.
            Regex("""<script src="([^"]+)"""").findAll(body).forEach { request("GET", URL(URL(url), it.groupValues[1]).toString()) }
            // An HTTP error page is printed but gets no successful-load callbacks.
            if (code >= 400) return
        }
        // URLs not starting with http, such as a local page, skip fetching and get only the
        // successful-load callbacks.
        shadowOf(home.get().findViewById<WebView>(R.id.web)).performSuccessfulPageLoadClientCallbacks()
    }

    /** The look probe: the page's own CSS colours, as the page's script would report them. */
    private fun answerLook(cb: android.webkit.ValueCallback<String>?) {
        // Takes the first six-digit hex value after each property name and colon, joined by |,
        // with blanks where none is found. "--paper: #fafafa; --accent: #0055ff" gives
        // "#fafafa||||#0055ff"; --ink does not match --ink-faint, since a colon must follow the
        // name.
        val v = listOf("--paper", "--ink", "--accent-ink", "--ink-faint", "--accent")
            .joinToString("|") { Regex("$it\\s*:\\s*(#[0-9a-fA-F]{6})").find(page)?.groupValues?.get(1).orEmpty() }
        say("look $v")
        // The value is sent as a quoted JSON string, the form in which evaluateJavascript hands a
        // string result to its callback.
        cb?.onReceiveValue(JSONObject.quote(v))
    }

    private fun request(method: String, url: String) {
        // A null response leaves the request to the network, so it is fetched directly and only
        // its size is printed.
        val r = client().shouldInterceptRequest(web(), webRequest(method, url))
        if (r == null) fetch(url, method).let { say("request $method $url → network ${it.first} ${it.second.length} bytes") }
        else say("request $method $url → app ${r.statusCode} ${r.mimeType} ${r.data?.readBytes()?.size ?: 0} bytes")
    }

    private fun fetch(url: String, method: String = "GET"): Pair<Int, String> = try {
        (URL(url).openConnection() as HttpURLConnection).run {
            connectTimeout = 5000; readTimeout = 10000; requestMethod = method
            // Status 400 and above is read from the error stream; a null stream gives an empty
            // body.
            responseCode to ((if (responseCode < 400) inputStream else errorStream)?.bufferedReader()?.readText() ?: "")
        }
    } catch (e: Exception) { 0 to "${e.javaClass.simpleName}: ${e.message}" }


    private var loaderShown = ""
    /**
     * Prints the error card when it is visible (0 is View.VISIBLE), otherwise the loader line. The
     * card is checked first, so it wins when both show. Text is printed only when it changes, and
     * an empty state is not printed.
     */
    private fun loader() {
        val a = home.get()
        fun text(id: Int) = a.findViewById<android.widget.TextView>(id).text
        val now = when {
            a.findViewById<android.view.View>(R.id.errorCard).visibility == 0 ->
                "error card: ${text(R.id.errorTitle)} | ${text(R.id.errorDetail)} | ${text(R.id.errorWhere)}"
            a.findViewById<android.view.View>(R.id.loader).visibility == 0 -> "loader: ${text(R.id.loaderLine)}"
            else -> ""
        }
        if (now != loaderShown) { loaderShown = now; if (now.isNotEmpty()) say(now) }
    }

    private fun intents() {
        // Each call takes one started intent off the shadow, so one intent is handled per observe.
        val i = shadowOf(top).nextStartedActivityForResult?.intent ?: return
        when {
            i.action == MediaStore.ACTION_IMAGE_CAPTURE -> { camera = i; say("camera asked to write ${i.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)}") }
            i.component?.className == DemoActivity::class.java.name -> {
                // The demo is built and becomes top, so later back lines and page lookups go to
                // it.
                top = Robolectric.buildActivity(DemoActivity::class.java, i).setup().get()
                say("activity DemoActivity; its WebView loads ${shadowOf(web()).lastLoadedUrl}")
            }
            // If HomeActivity was on top it is now finishing, so start builds a new one; if
            // DemoActivity was on top, the running HomeActivity gets the intent instead.
            i.component?.className == HomeActivity::class.java.name -> { top.finish(); start(i) }
            i.action == "android.content.pm.action.REQUEST_PERMISSIONS" -> { // the user taps Allow
                val r = shadowOf(top).lastRequestedPermission
                shadowOf(app).grantPermissions(*r.requestedPermissions)
                // An IntArray of zeros marks every permission PERMISSION_GRANTED, whose value is
                // 0.
                top.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, IntArray(r.requestedPermissions.size))
                say("permission ${r.requestedPermissions.joinToString()} allowed")
            }
            else -> say("intent ${i.action} ${i.dataString ?: ""} ${i.type ?: ""} ${i.extras?.let { b -> b.keySet().associateWith { b.get(it) } } ?: ""}".trim())
        }
    }

    private fun answerCamera(text: String) {
        val i = camera ?: return say("! no capture is pending")
        camera = null
        val out = app.contentResolver.openOutputStream(i.getParcelableExtra(MediaStore.EXTRA_OUTPUT)!!)!!
        out.use {
            // An empty text writes a 400×400 all-black PNG; otherwise the PNG is a 400×400 QR code
            // of the text.
            if (text.isEmpty()) ImageIO.write(BufferedImage(400, 400, BufferedImage.TYPE_INT_RGB), "PNG", it)
            else MatrixToImageWriter.writeToStream(QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400), "PNG", it)
        }
        // The result always goes to HomeActivity, whichever activity is on top, and the async call
        // parked in shotFor is then awaited again.
        shadowOf(home.get()).receiveResult(i, Activity.RESULT_OK, null)
        awaitAnswer(shotFor)
    }

    private fun services() {
        val i = shadowOf(app).nextStartedService ?: return
        if (i.component?.className != FeedService::class.java.name) return say("service $i")
        // Reuses the controller unless its service stopped itself, else builds and creates a new
        // service; each start gets a fresh start id.
        val f = feed?.takeUnless { shadowOf(it.get()).isStoppedBySelf } ?: Robolectric.buildService(FeedService::class.java, i).create().also { feed = it }
        f.startCommand(0, ++n)
        say("service FeedService started")
    }

    private fun notes() {
        val nm = app.getSystemService(NotificationManager::class.java)
        // Each notification is keyed tag#id (empty tag when null) and described as title — text,
        // marked ongoing. When it has a content intent, its tap target is added: the intent's
        // data, or else its session extra.
        val now = nm.activeNotifications.associate { s ->
            "${s.tag ?: ""}#${s.id}" to s.notification.extras.let { "${it.getCharSequence("android.title")} — ${it.getCharSequence("android.text")}" } +
                (if (s.notification.flags and android.app.Notification.FLAG_ONGOING_EVENT != 0) " (ongoing)" else "") +
                (if (s.notification.contentIntent != null) " tap=${shadowOf(s.notification.contentIntent).savedIntent.let { it.dataString ?: it.getStringExtra("session") }}" else "")
        }
        (now.keys - shown.keys).forEach { say("notify + $it ${now[it]}") }
        (shown.keys - now.keys).forEach { say("notify - $it") }
        // New keys print +, vanished keys print -, and keys whose description changed print ~.
        now.filter { shown[it.key] != null && shown[it.key] != it.value }.forEach { say("notify ~ ${it.key} ${it.value}") }
        shown = now
    }

    /**
     * Flushed at once, so a process reading the pipe sees each line as it is said.
     */
    private fun say(s: String) { println(s); System.out.flush() }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            // Runs the single test through JUnitCore, so the class starts as a plain program.
            // Failures print their traces, and the exit code is 1 on failure and 0 on success.
            val r = JUnitCore.runClasses(Phone::class.java)
            r.failures.forEach { System.err.println(it.trace) }
            System.exit(if (r.wasSuccessful()) 0 else 1)
        }
    }
}

/** A request as a WebView hands it to its client. */
fun webRequest(method: String, url: String, main: Boolean = false) = object : WebResourceRequest {
    // Always reports no redirect, a user gesture and no headers; only the error report in loadPage
    // marks a request as main frame.
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = main
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = method
    override fun getRequestHeaders() = emptyMap<String, String>()
}
