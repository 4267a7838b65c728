/*
 * Runs an offline demo inside a WebView that can only load files listed in a bundled manifest,
 * then returns to HomeActivity. onCreate reads that manifest through available, and an empty set
 * sends the user straight home before any WebView is built. DemoRoute.resolve maps each request
 * the page makes to an asset path, which is streamed from the app's assets, and anything else gets
 * a 404. DemoRoute.navigate classifies navigations. Leaving, whether by back press, a leave
 * navigation or missing assets, goes through leave, which clears the demo origin's storage before
 * starting HomeActivity and finishing.
 */
package dev.mai.android

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebStorage
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import java.io.ByteArrayInputStream

class DemoActivity : AppCompatActivity() {

    private lateinit var web: WebView
    /**
     * Holds the relative asset paths from the manifest. It is set once in onCreate and read by the
     * request interceptor to decide what can be served.
     */
    private var files: Set<String> = emptySet()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        files = available(this)
        if (files.isEmpty()) {
            // On this path web is never initialised, so the return must follow at once.
            leave("")
            return
        }

        web = WebView(this).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
            )
            setBackgroundColor(Look.DEFAULT.paper)
        }
        setContentView(web)
        HomeActivity.hardenAssetWebView(web)
        // Appends flavor and version markers to whatever user agent string the WebView already
        // has.
        web.settings.userAgentString += " mai-${BuildConfig.FLAVOR} mai-android/${BuildConfig.VERSION_NAME}"

        web.webViewClient = object : WebViewClient() {

            override fun shouldInterceptRequest(
                v: WebView?,
                req: WebResourceRequest?,
            ): WebResourceResponse? {
                val url = req?.url?.toString().orEmpty()
                // Only GET is served; any other method falls through to the 404 response.
                val asset = if (req?.method == "GET") {
                    DemoRoute.resolve(url, files)
                } else {
                    null
                }
                if (asset == null) return notFound()
                // assets.open throws when a listed path has no matching asset file, and that case
                // also becomes a 404 instead of an error.
                return try {
                    // Text types get an explicit utf-8 charset; binary types such as image/png or
                    // font/woff2 get none.
                    WebResourceResponse(
                        DemoRoute.mime(asset),
                        if (DemoRoute.mime(asset).startsWith("text/")) "utf-8" else null,
                        assets.open(asset),
                    )
                } catch (_: Exception) {
                    notFound()
                }
            }

            override fun shouldOverrideUrlLoading(
                v: WebView?,
                req: WebResourceRequest?,
            ): Boolean {
                // Returning false lets the WebView load the URL itself; true means the app handled
                // or blocked it.
                return when (val nav = DemoRoute.navigate(req?.url?.toString().orEmpty())) {
                    is DemoRoute.Nav.Stay -> false
                    is DemoRoute.Nav.Leave -> {
                        leave(nav.screen)
                        true
                    }
                    is DemoRoute.Nav.Browser -> {
                        try {
                            // If no activity can handle the intent, the error is swallowed and the
                            // WebView still stays on its current page.
                            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(nav.url)))
                        } catch (_: Exception) {
                        }
                        true
                    }
                    DemoRoute.Nav.Refuse -> true
                }
            }
        }
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Walks back through demo pages first and leaves only when there is no history
                // left.
                if (web.canGoBack()) web.goBack() else leave("")
            }
        })
        web.loadUrl(DemoRoute.START_URL)
    }

    /**
     * Gives an empty-bodied 404 for every request that cannot be resolved or read.
     */
    private fun notFound(): WebResourceResponse =
        WebResourceResponse("text/plain", "utf-8", 404, "Not Found", emptyMap(), ByteArrayInputStream(ByteArray(0)))

    private fun leave(screen: String) {
        try {
            // Clears web storage kept for the demo origin so the next visit starts fresh. A
            // failure is ignored so the user still gets home.
            WebStorage.getInstance().deleteOrigin(DemoRoute.ORIGIN)
        } catch (_: Exception) {
        }
        // An empty screen, as from leave-demo or a back press, adds no screen extra.
        startActivity(Intent(this, HomeActivity::class.java)
            .putExtra("stay", true)
            .apply { if (screen.isNotEmpty()) putExtra("screen", screen) })
        finish()
    }

    companion object {
        /**
         * Returns an empty set if frontend.json is missing or unreadable; DemoRoute.files also
         * returns empty for malformed JSON.
         */
        fun available(ctx: Context): Set<String> = try {
            ctx.assets.open("${DemoRoute.ASSET_DIR}/frontend.json")
                .bufferedReader()
                .use { it.readText() }
                .let(DemoRoute::files)
        } catch (_: Exception) {
            emptySet()
        }
    }
}
