package dev.mai.android

import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/** [RelaySocket] over OkHttp's WebSocket: each text frame to onText, onClose once when it ends. */
class OkRelaySocket(
    private val http: OkHttpClient = OkHttpClient.Builder()
        .readTimeout(0, TimeUnit.MILLISECONDS) // the relay may stay quiet while the machine decides
        .pingInterval(30, TimeUnit.SECONDS)
        .build(),
) : RelaySocket {

    override fun open(url: String, onText: (String) -> Unit, onClose: () -> Unit): RelaySocket.Conn {
        val ended = AtomicBoolean(false)
        val end = { if (ended.compareAndSet(false, true)) onClose() }
        val ws = http.newWebSocket(Request.Builder().url(url).build(), object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) = onText(text)
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = end()
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = end()
        })
        return object : RelaySocket.Conn {
            override fun send(text: String) { ws.send(text) }
            override fun close() { ws.close(1000, null) }
        }
    }
}
