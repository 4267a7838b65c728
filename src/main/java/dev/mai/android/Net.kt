package dev.mai.android

import java.util.concurrent.TimeUnit
import okhttp3.ConnectionPool
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

// The real network, behind the Http seam: OkHttp with short timeouts. Bodies are always strings.
object Net : Http {

    // Built on first use.
    private val client by lazy {
        OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(12, TimeUnit.SECONDS)
            .callTimeout(20, TimeUnit.SECONDS)
            .retryOnConnectionFailure(false)
            // No idle connection is kept: a tunnel reopened on the same loopback port, or a server that
            // drops idle ones, leaves a pooled connection dead, and with retries off the call would fail on it.
            .connectionPool(ConnectionPool(0, 1, TimeUnit.SECONDS))
            .build()
    }

    private val JSON = "application/json; charset=utf-8".toMediaType()

    override fun post(url: String, body: String, bearer: String): HttpResp =
        exec {
            val b = Request.Builder().url(url).post(body.toRequestBody(JSON))
            if (bearer.isNotEmpty()) b.header("Authorization", "Bearer $bearer")
            b.build()
        }

    override fun get(url: String): HttpResp =
        exec { Request.Builder().url(url).get().build() }

    private fun exec(build: () -> Request): HttpResp = try {
        client.newCall(build()).execute().use { r ->
            val text = try { r.body?.string() ?: "" } catch (e: Exception) { "" }
            HttpResp(r.code, text)
        }
    } catch (e: Exception) {
        // Any failure to reach the server is reported as 599 with a user-facing message,
        // so a probe never crashes the caller.
        HttpResp(599, """{"message":"Could not reach your machine. Check this phone's internet connection."}""")
    }
}
