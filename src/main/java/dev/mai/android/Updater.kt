package dev.mai.android

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * App download + integrity + install handoff. Never a silent install: the
 * phone downloads the APK, verifies its SHA-256 against the manifest,
 * then hands it to the system package installer.
 */
object Updater {
    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    /** Download + verify; the file returned is safe to hand to the installer. */
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun download(ctx: Context, r: AppGate.Decision, onFail: (String) -> Unit): File? {
        // A missing URL or digest refuses before any network call, since nothing could be
        // verified.
        if (r.url.isEmpty() || r.sha256.isEmpty()) { onFail("the update has no verifiable download"); return null }
        // The name is keyed by the required version, so a retry overwrites the same file.
        val out = File(ctx.cacheDir, "mai-update-${r.required}.apk")
        try {
            http.newCall(Request.Builder().url(r.url).build()).execute().use { resp ->
                if (!resp.isSuccessful) { onFail("download HTTP ${resp.code}"); return null }
                out.outputStream().use { resp.body!!.byteStream().copyTo(it) }
            }
        } catch (e: Exception) {
            // A partial file is removed so it can never be returned or installed later.
            out.delete()
            onFail("download failed: ${e.javaClass.simpleName}")
            return null
        }
        // The digest check is the whole point: without it the download is
        // just bytes off the internet, not something the manifest vouched for.
        if (!sha256(out).equals(r.sha256, ignoreCase = true)) {
            out.delete()
            onFail("digest mismatch — the download does not match the manifest")
            return null
        }
        return out
    }

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun sha256(f: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        f.inputStream().use { input ->
            val buf = ByteArray(65536)
            while (true) {
                val n = input.read(buf)
                // read returns -1 at end of stream; a 0 also ends the loop.
                if (n <= 0) break
                md.update(buf, 0, n)
            }
        }
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    /** Hand a downloaded, verified APK to the system installer. */
    fun installIntent(ctx: Context, apk: File): Intent {
        // The authority must match a FileProvider registered as packageName plus ".updates", or
        // this throws.
        val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.updates", apk)
        return Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // The read grant lets the installer open the content URI; NEW_TASK allows starting it
            // from a non-activity context.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        }
    }

    /** Android gates installing from us behind the install-permission; surface it. */
    fun canInstall(ctx: Context): Boolean = ctx.packageManager.canRequestPackageInstalls()

    fun installPermissionIntent(ctx: Context): Intent =
        Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${ctx.packageName}"))
}
