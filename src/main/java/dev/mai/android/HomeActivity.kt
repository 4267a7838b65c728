package dev.mai.android

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.BitmapFactory
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.qrcode.QRCodeMultiReader
import java.io.File
import java.net.URI
import java.security.interfaces.ECPublicKey
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * The launcher: one WebView that shows the local page (connections, pairing, updates) or the open
 * connection's own web UI, with [NativeBridge] attached as `MaiNative`. Answers reach the page as
 * `maiResolve(reqId, payload)`, events as `maiEmit(name, json)`.
 */
class HomeActivity : AppCompatActivity(), NativeBridge.Host {

    private lateinit var web: WebView
    private lateinit var store: ConnectionStore
    private lateinit var prefs: Prefs
    private val pool = Executors.newCachedThreadPool()

    /** The connection on screen, null on the local page. */
    @Volatile private var current: Connection? = null
    /** The open connection's origin, whose hashed /app/ assets the shipped bundle may answer. */
    @Volatile private var origin = ""
    /** A session id from a notification tap, handed to the page once it has loaded. */
    private var session = ""
    private val bundle by lazy {
        BundleHit.manifest(try { assets.open("${DemoRoute.ASSET_DIR}/frontend.json").bufferedReader().use { it.readText() } } catch (_: Exception) { "" })
    }

    private var scanReq = ""
    private var notifyReq = ""
    private val shot by lazy { File(cacheDir, "shots/qr.jpg") }
    private val takePicture = registerForActivityResult(ActivityResultContracts.TakePicture()) { ok -> onShot(ok) }
    private val askNotify = registerForActivityResult(ActivityResultContracts.RequestPermission()) { allowed ->
        resolve(notifyReq, JSONObject().put("ok", true).put("allowed", allowed).toString())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Crypto.installBouncyCastle()
        setContentView(R.layout.activity_mai)
        store = ConnectionStore(this)
        prefs = Prefs(this)
        web = findViewById(R.id.web)
        hardenAssetWebView(web)
        web.addJavascriptInterface(NativeBridge(this), "MaiNative")
        web.webViewClient = Client()
        findViewById<View>(R.id.retry).setOnClickListener { current?.let { openConnection(it.id) } }
        findViewById<View>(R.id.switchConn).setOnClickListener { showLocal("") }
        route(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        route(intent)
    }

    /** Extra `stay` keeps the local page (on screen `screen`); otherwise the active connection opens. */
    private fun route(i: Intent) {
        session = i.getStringExtra("session").orEmpty()
        val active = store.active()
        if (i.getBooleanExtra("stay", false) || active == null) showLocal(i.getStringExtra("screen").orEmpty())
        else openConnection(active.id)
    }

    private fun showLocal(screen: String) {
        current = null
        origin = ""
        findViewById<View>(R.id.loader).visibility = View.GONE
        findViewById<View>(R.id.errorCard).visibility = View.GONE
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        web.loadUrl(LOCAL_PAGE + if (screen.isEmpty()) "" else "#$screen")
    }

    // MARK: opening a connection

    override fun openConnection(id: String) = runOnUiThread {
        val c = store.byId(id) ?: return@runOnUiThread showLocal("")
        store.touch(id)
        current = c
        showLoader(c)
        if (prefs.keepAwake()) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        runOffThread {
            // The tunnel may take seconds to dial, so the base URL is found off the main thread.
            val base = try { Result.success(c.route?.let { Tunnel.shared.baseUrlFor(c.id, it) } ?: c.baseUrl) }
            catch (e: Exception) { Result.failure(e) }
            runOnUiThread {
                if (current?.id != c.id) return@runOnUiThread
                base.onSuccess {
                    origin = originOf(it)
                    web.loadUrl(c.connectUrl(it))
                    if (prefs.notifyEnabled() && notificationsAllowed()) FeedService.start(this)
                }.onFailure { showError(it.message ?: "The connection could not be opened.") }
            }
        }
    }

    private fun showLoader(c: Connection) {
        val look = prefs.look(c.id)
        findViewById<View>(R.id.errorCard).visibility = View.GONE
        findViewById<View>(R.id.loader).apply { visibility = View.VISIBLE; setBackgroundColor(look.paper) }
        findViewById<ImageView>(R.id.loaderLogo).setColorFilter(look.brand)
        findViewById<TextView>(R.id.loaderWord).setTextColor(look.ink)
        findViewById<TextView>(R.id.loaderLine).apply { setTextColor(look.faint); text = "Opening ${c.label}…" }
        findViewById<ProgressBar>(R.id.spinner).indeterminateTintList = ColorStateList.valueOf(look.accent)
    }

    /** [message] may start with `[relay]` or `[origin]`, the end that failed; that goes to errorWhere. */
    private fun showError(message: String) {
        val where = Regex("^\\[(relay|origin)] ").find(message)
        findViewById<View>(R.id.loader).visibility = View.GONE
        findViewById<View>(R.id.errorCard).visibility = View.VISIBLE
        findViewById<TextView>(R.id.errorTitle).text = "Couldn't open ${current?.label ?: "that connection"}"
        findViewById<TextView>(R.id.errorDetail).text = message.removePrefix(where?.value.orEmpty())
        findViewById<TextView>(R.id.errorWhere).text = when (where?.groupValues?.get(1)) {
            "relay" -> "Stopped at the relay."
            "origin" -> "Stopped at your machine."
            else -> ""
        }
    }

    private inner class Client : WebViewClient() {
        override fun shouldInterceptRequest(view: WebView?, req: WebResourceRequest?): WebResourceResponse? {
            val asset = BundleHit.resolve(req?.method.orEmpty(), req?.url?.toString().orEmpty(), origin, bundle) ?: return null
            val mime = DemoRoute.mime(asset)
            // null sends the request to the network as usual.
            return try { WebResourceResponse(mime, if (mime.startsWith("text/")) "utf-8" else null, assets.open(asset)) }
            catch (_: Exception) { null }
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            val c = current ?: return
            if (origin.isEmpty() || url?.startsWith(origin) != true) return
            findViewById<View>(R.id.loader).visibility = View.GONE
            web.evaluateJavascript(Look.PROBE_JS) { v ->
                // The answer is a JSON string literal.
                Look.parse(try { JSONArray("[$v]").optString(0) } catch (_: Exception) { null })?.let { prefs.setLook(c.id, it) }
            }
            if (session.isNotEmpty()) { emit("session", JSONObject().put("id", session).toString()); session = "" }
        }

        override fun onReceivedError(view: WebView?, req: WebResourceRequest?, error: WebResourceError?) {
            if (current != null && req?.isForMainFrame == true) showError("[origin] ${error?.description ?: "The page did not load."}")
        }
    }

    // MARK: NativeBridge.Host

    override fun store(): ConnectionStore = store
    override fun ctx() = this

    override fun resolve(reqId: String, payload: String) = runOnUiThread {
        web.evaluateJavascript("window.maiResolve&&maiResolve(${JSONObject.quote(reqId)},$payload)", null)
    }

    override fun emit(name: String, json: String) = runOnUiThread {
        web.evaluateJavascript("window.maiEmit&&maiEmit(${JSONObject.quote(name)},$json)", null)
    }

    override fun runOffThread(block: () -> Unit) {
        pool.execute { try { block() } catch (e: Exception) { android.util.Log.w("mai", "background call failed", e) } }
    }

    override fun requestNotifications(reqId: String) = runOnUiThread {
        notifyReq = reqId
        if (Build.VERSION.SDK_INT >= 33 && !notificationsAllowed()) askNotify.launch(Manifest.permission.POST_NOTIFICATIONS)
        else resolve(reqId, JSONObject().put("ok", true).put("allowed", notificationsAllowed()).toString())
    }

    override fun notificationsAllowed(): Boolean =
        NotificationManagerCompat.from(this).areNotificationsEnabled() && (Build.VERSION.SDK_INT < 33 ||
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)

    /** The camera app writes its shot through [CameraShots]; the QR in it is read in [onShot]. */
    override fun scanQr(reqId: String) = runOnUiThread {
        scanReq = reqId
        shot.parentFile?.mkdirs()
        shot.delete()
        try {
            takePicture.launch(FileProvider.getUriForFile(this, "$packageName.shots", shot))
        } catch (e: Exception) {
            resolve(reqId, err("This phone has no camera app to scan with."))
        }
    }

    private fun onShot(ok: Boolean) = runOffThread {
        val text = if (ok) decodeQr(shot) else null
        shot.delete()
        resolve(scanReq, when {
            !ok -> err("No photo was taken. Scan again when you are ready.")
            text == null -> err("There is no QR code in that photo. Hold the phone steady over the code and scan again.")
            else -> JSONObject().put("ok", true).put("text", text).toString()
        })
    }

    private fun decodeQr(f: File): String? = try {
        val bmp: Bitmap = BitmapFactory.decodeFile(f.path)
        val px = IntArray(bmp.width * bmp.height).also { bmp.getPixels(it, 0, bmp.width, 0, 0, bmp.width, bmp.height) }
        // The multi reader tries every finder-pattern triple; the single reader misses about 2 % of sharp codes.
        QRCodeMultiReader().decodeMultiple(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bmp.width, bmp.height, px))),
            mapOf(DecodeHintType.TRY_HARDER to true))[0].text
    } catch (_: Exception) {
        null
    }

    override fun startInstall(reqId: String, apk: File) {
        val can = Updater.canInstall(this)
        // Without the install permission the settings screen comes first; the update is downloaded again next time.
        val intent = if (can) Updater.installIntent(this, apk) else Updater.installPermissionIntent(this)
        runOnUiThread { startActivity(intent) }
        resolve(reqId, JSONObject().put("ok", true).put("installing", can)
            .put("note", if (can) "" else "Allow mai to install updates, then tap Update again.").toString())
    }

    override fun copyText(label: String, text: String) {
        (getSystemService(CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText(label, text))
    }

    override fun shareText(subject: String, text: String): Boolean = try {
        startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, subject).putExtra(Intent.EXTRA_TEXT, text), null))
        true
    } catch (_: Exception) {
        false
    }

    override fun openExternal(url: String) {
        try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } catch (_: Exception) {}
    }

    override fun openDemo() = startActivity(Intent(this, DemoActivity::class.java))

    override fun appInfoJson(): JSONObject = JSONObject()
        .put("version", BuildConfig.VERSION_NAME)
        .put("versionCode", BuildConfig.VERSION_CODE)
        .put("applicationId", BuildConfig.APPLICATION_ID)
        .put("flavor", BuildConfig.FLAVOR)
        .put("distribution", AppGate.distribution())
        .put("selfUpdate", BuildConfig.SELF_UPDATE)

    override fun deviceLabel(): String = Build.MODEL.orEmpty()

    override fun newPairing(progress: (PairingSession.State) -> Unit): PairingSession = PairingSession(
        Net, Tunnel.shared,
        assets.open("words.txt").bufferedReader().use { r -> r.readLines().filter { it.isNotBlank() } },
        keyB64 = { DeviceKey.ensure(); TunnelWire.sshBlobB64(DeviceKey.publicKey() as ECPublicKey) },
        sign = DeviceKey::signHex,
        newId = store::newId,
        progress = progress,
    )

    private fun err(message: String) = JSONObject().put("ok", false).put("error", message).toString()

    companion object {
        const val LOCAL_PAGE = "file:///android_asset/local/index.html"

        /** `scheme://host[:port]` as [BundleHit] compares it. */
        private fun originOf(base: String): String = try {
            URI(base).let { it.scheme + "://" + it.host + if (it.port >= 0) ":${it.port}" else "" }
        } catch (_: Exception) { "" }

        /** What a WebView showing the app's own assets or a machine's UI needs: scripts and storage; the rest off. */
        fun hardenAssetWebView(web: WebView) = web.settings.run {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = false
            allowContentAccess = false
            javaScriptCanOpenWindowsAutomatically = false
            setSupportMultipleWindows(false)
            setGeolocationEnabled(false)
            mediaPlaybackRequiresUserGesture = true
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        }
    }
}
