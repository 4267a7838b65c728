package dev.mai.android

import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.interfaces.ECPublicKey
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

import kotlin.math.min

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import okio.ByteString
import okio.ByteString.Companion.toByteString

import org.json.JSONObject

/**
 * The phone side of the hosted relay.
 *
 * The session tunnel rides an OUTBOUND WebSocket the phone opens to the relay:
 *
 *  1. connect, answer the relay's challenge with this phone's key, join the route's room.
 *  2. read the roster. The machine to dial is found by its FINGERPRINT.
 *  3. send env(hostSlot, noiseMessage1).
 *  4. receive env(hostSlot, message2). Binary frames from any other slot are ignored.
 *  5. receive env(hostSlot, ...) carrying the session's room key, read over the Noise transport.
 *  6. derive the room seats ([RoomKey]) and only then bind the loopback socket.
 */
class WsDialer(
    private val http: OkHttpClient = defaultClient(),
) : Tunnel.Dialer {

    companion object {
        /** Backlog of the loopback server socket. */
        const val LOCAL_BACKLOG = 128

        private const val HANDSHAKE_FRAMES = 16
        private const val OUT_MAX = 4 * 1024 * 1024
        private const val STEP_MS = 20_000L

        private fun defaultClient(): OkHttpClient =
            OkHttpClient.Builder()
                .readTimeout(0, TimeUnit.MILLISECONDS) // frames pause; the socket does not
                .pingInterval(30, TimeUnit.SECONDS)    // what detects a relay that has gone away
                .build()
    }

    private var room: RoomKey.Pair? = null
    private var transport: Noise.Transport? = null
    private var ws: WebSocket? = null
    private var server: ServerSocket? = null
    private var hostSlot: Int = -1
    private val up = AtomicBoolean(false)

    private val muxing = AtomicBoolean(false)
    /** Held while binary frames are queued or delivered, so they reach [deliver] one at a time and in order. */
    private val rxLock = Any()
    /**
     * Holds text frames, binary frames and failures from the listener until the handshake reads
     * them.
     */
    private val inbox = LinkedBlockingQueue<Any>()
    private val streams = ConcurrentHashMap<Int, Local>()
    private val nextId = AtomicInteger(1)
    private val txLock = Any()
    private val threads = ConcurrentHashMap.newKeySet<Thread>()

    override fun open(route: RelayRoute): Int {
        val now = System.currentTimeMillis()
        route.problem()?.let { throw IOException("[origin] $it") }

        val pinned = route.pinnedStatic(now)
        val deviceKey = DeviceKey.publicKey() as ECPublicKey
        val selfBlob = DeviceKey.sshBlob(deviceKey)
        val selfKey = TunnelWire.sshBlobB64(deviceKey)
        val fp = TunnelWire.fingerprintOfBlob(selfBlob)
        val dh = Noise.KeyPair.generate()
        // The binding is signed with the device key over the key, the DH public key and a zero
        // timestamp.
        val binding = TunnelWire.encodeBinding(selfKey, dh.pk, 0L,
            DeviceKey.signHex(TunnelWire.bindingHash(selfKey, dh.pk, 0L)))

        val scheme = if (route.relayTls) "wss" else "ws"
        val client = http.newWebSocket(
            Request.Builder().url("$scheme://${route.relayHost}:${route.relayPort}/r").build(),
            Listener(),
        )
        ws = client

        // 1. Answer the relay's challenge with this phone's key.
        val nonce = expectText("challenge")?.optString("nonce", "")
        // A missing challenge and an empty nonce are both refused.
        if (nonce.isNullOrEmpty()) throw IOException("[relay] The relay did not offer a challenge to sign.")
        client.send(JSONObject().put("t", "claim").put("v", 1).put("role", "phone")
            .put("key", selfKey).put("sig",
                DeviceKey.signHex(TunnelWire.connectChallenge(nonce))).toString())
        expectText("connected")
            ?: throw IOException("[relay] The relay did not accept this phone's key.")

        // 2. Join the route's room.
        client.send(JSONObject().put("t", "join").put("v", 1).put("room", route.roomId).toString())
        val ready = expectText("ready")
            ?: throw IOException("[relay] The relay never placed this phone in a room.")

        // 3. Find the paired machine in the roster by its fingerprint. An origin key named in
        //    the ready message takes precedence over the pinned one.
        hostSlot = hostSlotOf(ready, route.originFp)
        if (hostSlot < 0) {
            throw IOException("[origin] The machine you paired with is not connected to the relay right now.")
        }
        // A valid origin key from the ready message wins. If it is absent or fails its checks, the
        // pinned key is used. If neither is present, the dial fails.
        val target = freshStatic(ready, route, now) ?: pinned
            ?: throw IOException("[origin] The tunnel key your mai sent does not match the fingerprint you paired with.")

        // 4. The handshake, addressed to the host slot only.
        val prologue = TunnelWire.prologue(route.roomId, fp, route.originFp)
        val init = Noise.Initiator(dh, target, prologue)
        client.send(TunnelWire.putEnv(hostSlot, init.writeMessage1(binding)).toByteString())
        var session: Noise.Transport? = null
        // Up to 16 host frames are tried. A frame that does not complete message 2 is skipped, and
        // each wait may take up to 20 s.
        for (i in 0 until HANDSHAKE_FRAMES) {
            val frame = expectBinary()
                ?: throw IOException("[origin] Your machine did not answer the handshake.")
            session = init.readMessage2(TunnelWire.envBody(frame))?.second
            if (session != null) break
        }
        val channel = session
            ?: throw IOException("[origin] Your machine answered, but not with a key this phone can verify. Nothing was sent to it.")
        transport = channel

        // 5. The session key arrives over the new transport.
        var sessionKey: ByteArray? = null
        for (i in 0 until HANDSHAKE_FRAMES) {
            val frame = expectBinary()
                ?: throw IOException("[origin] Your machine did not send this session's key.")
            // A frame the transport cannot read is treated like a frame that is not the key.
            sessionKey = try { channel.read(TunnelWire.envBody(frame)) } catch (_: Exception) { null }
            if (sessionKey != null) break
        }
        val record = sessionKey
            ?: throw IOException("[origin] Your machine's session key did not arrive intact.")
        val adopted = RoomKey.readRecord(record, dh, fp)
            ?: throw IOException("[origin] Your machine opened a session this phone has no key for.")

        // 6. Derive the room seats, then bind the loopback socket and go up.
        room = RoomKey.pair(adopted.roomKey, adopted.epoch, fp, route.originFp)

        // Binding waits until the room seats exist, so no local connection is accepted before
        // traffic can be sealed.
        val local = bindLoopback(LoopbackPort.candidates(route))
        server = local
        up.set(true)
        synchronized(rxLock) {
            muxing.set(true)

            // Binary frames queued during the handshake are delivered now; anything else is dropped.
            while (true) {
                // muxing is already set, so the listener stops queuing and this drain ends. Strings
                // and Throwables left from the handshake are discarded.
                val o = inbox.poll() ?: break
                if (o is ByteArray) deliver(o)
            }
        }

        spawn("mai-tunnel-accept") { acceptLoop(local) }
        return local.localPort
    }

    /** The origin key named in the ready message, if it checks out. */
    private fun freshStatic(ready: JSONObject, route: RelayRoute, now: Long): ByteArray? {
        val o = ready.optJSONObject("origin") ?: return null
        // Fields missing from the ready message default to empty or zero, and pinnedStatic decides
        // whether they pass.
        return route.copy(
            originKey = o.optString("key", ""), originDh = o.optString("dh", ""),
            originDhExp = o.optLong("exp", 0L), originDhSig = o.optString("sig", ""),
        ).pinnedStatic(now)
    }

    /** Binds the first free candidate port on loopback, or any free port when none is. */
    private fun bindLoopback(candidates: List<Int>): ServerSocket {
        // Loopback only, so other hosts cannot reach the socket.
        val loopback = InetAddress.getByName("127.0.0.1")
        for (port in candidates) {
            val socket = ServerSocket()
            try {
                // Set before bind so a candidate port still in TIME_WAIT can be reused.
                socket.reuseAddress = true
                socket.bind(InetSocketAddress(loopback, port), LOCAL_BACKLOG)
                return socket
            } catch (_: IOException) {
                try { socket.close() } catch (_: Exception) {}
            }
        }
        // Port 0 lets the system choose a free port.
        return ServerSocket(0, LOCAL_BACKLOG, loopback)
    }

    override fun close() {
        up.set(false)
        muxing.set(false)
        for (st in streams.values) closeLocal(st)
        streams.clear()
        try { server?.close() } catch (_: Exception) {}
        try { ws?.close(1000, null) } catch (_: Exception) {}
        server = null
        ws = null
        transport = null
        room = null
        hostSlot = -1
        inbox.clear()
        // Closing the server and sockets first unblocks threads stuck in I/O. The interrupt wakes
        // those waiting on queues.
        threads.forEach { it.interrupt() }
        threads.clear()
    }

    override fun isUp(): Boolean = up.get() && server?.isClosed == false

    /** Next JSON control message of type [want], or null when none arrives in time. */
    private fun expectText(want: String): JSONObject? {
        while (true) {
            // Each message restarts the 20 s wait, so unrelated messages can lengthen the total
            // wait. Other types are skipped.
            val o = inbox.poll(STEP_MS, TimeUnit.MILLISECONDS) ?: return null
            if (o is Throwable) {
                throw IOException("[relay] " + (o.message ?: "The relay connection failed."))
            }
            if (o is String) {
                val obj = try { JSONObject(o) } catch (_: Exception) { continue }
                val t = obj.optString("t")
                if (t == want) return obj
                // A refusal ends the dial whatever type was awaited.
                if (t == "refused") throw IOException(RelayRefusal.sentence(obj.optString("reason", "")))
            }
        }
    }

    /** Next binary frame from the host slot, or null when none arrives in time. */
    private fun expectBinary(): ByteArray? {
        while (true) {
            val o = inbox.poll(STEP_MS, TimeUnit.MILLISECONDS) ?: return null
            if (o is Throwable) {
                throw IOException("[relay] " + (o.message ?: "The relay connection failed."))
            }
            if (o is ByteArray) {
                // Frames from any other slot are skipped, not failed.
                if (TunnelWire.envSlot(o) == hostSlot) return o
                continue
            }
            if (o is String) {
                val obj = try { JSONObject(o) } catch (_: Exception) { continue }
                if (obj.optString("t") == "refused") {
                    throw IOException(RelayRefusal.sentence(obj.optString("reason", "")))
                }
            }
        }
    }

    /** Slot of the host member whose key is the paired fingerprint, or -1. */
    private fun hostSlotOf(ready: JSONObject, originFp: String): Int {
        val members = ready.optJSONArray("members") ?: return -1
        for (i in 0 until members.length()) {
            val m = members.optJSONObject(i) ?: continue
            // The first host whose key equals the paired fingerprint wins. A missing slot yields
            // -1, which reads as not connected.
            if (m.optString("role") == "host" && m.optString("key") == originFp)
                return m.optInt("slot", -1)
        }
        return -1
    }

    /** Accepts local connections and pumps each one through the tunnel. */
    private fun acceptLoop(server: ServerSocket) {
        while (up.get()) {
            // accept throws once the server socket is closed, which ends the loop.
            val sock = try { server.accept() } catch (_: Exception) { break }
            sock.tcpNoDelay = true
            // Ids are masked to 16 bits, so after 65535 the counter wraps: the 65536th connection
            // gets id 0 and the next gets 1.
            val id = nextId.getAndIncrement() and 0xFFFF
            val st = Local(id, sock)
            streams[id] = st
            spawn("mai-tunnel-rx-$id") { pumpFromLocal(st) }
            spawn("mai-tunnel-tx-$id") { pumpToLocal(st) }
        }
    }

    private fun pumpFromLocal(st: Local) {
        // The same size as a stream frame, so each read fits one frame.
        val buf = ByteArray(TunnelWire.MAX_BODY)
        try {
            val input = st.sock.getInputStream()
            while (up.get()) {
                val n = input.read(buf)
                if (n <= 0) break
                if (!sendStream(st.id, false, buf.copyOf(n))) break
            }
        } catch (_: Exception) {
        } finally {
            // A stream already closed on this side sends no fin. A local read that reaches end of
            // input still does.
            if (!st.closed.get()) sendStream(st.id, true, ByteArray(0))
            closeLocal(st)
            streams.remove(st.id)
        }
    }

    /** Writes what the relay delivered for this stream to its local socket; an empty chunk ends it. */
    private fun pumpToLocal(st: Local) {
        try {
            val output = st.sock.getOutputStream()
            while (up.get() && !st.closed.get()) {
                // The one-second poll makes the loop recheck up and closed even when nothing
                // arrives.
                val b = st.out.poll(1, TimeUnit.SECONDS) ?: continue
                if (b.isEmpty()) break
                // The count drops before the write, pairing with the addAndGet in deliver.
                st.pending.addAndGet(-b.size)
                output.write(b)
                output.flush()
            }
        } catch (_: Exception) {
        } finally {
            closeLocal(st)
            streams.remove(st.id)
        }
    }

    private fun closeLocal(st: Local) {
        if (st.closed.compareAndSet(false, true)) {
            try { st.sock.close() } catch (_: Exception) {}
        }
    }

    private fun sendStream(id: Int, fin: Boolean, body: ByteArray): Boolean {
        val c = transport ?: return false
        val r = room ?: return false
        val socket = ws ?: return false
        // One writer at a time, so the transport seals and sends frames in order.
        synchronized(txLock) {
            var off = 0
            while (true) {
                // Bodies are cut into frames of at most 16356 bytes, and only the last carries
                // fin. For example, 40000 bytes go as 16356, 16356 and 7288. An empty body with
                // fin still sends one empty frame, which is how a stream end goes out.
                val end = min(off + TunnelWire.MAX_BODY, body.size)
                val last = fin && end == body.size
                val frame = TunnelWire.putStream(id, last, body.copyOfRange(off, end))
                val record = try {
                    c.write(RoomKey.seal(r.send, frame))
                } catch (_: Exception) {
                    return false
                }
                // OkHttp's send returns false when the socket is closing or its outgoing queue is
                // full. The stream then stops.
                if (!socket.send(TunnelWire.putEnv(hostSlot, record).toByteString())) return false
                if (end >= body.size) break
                off = end
            }
            return true
        }
    }

    /** Decrypts a frame from the host slot and queues its body on the matching local stream. */
    private fun deliver(frame: ByteArray) {
        val c = transport ?: return
        val r = room ?: return
        if (TunnelWire.envSlot(frame) != hostSlot) return
        // Records that fail to open are dropped without closing anything.
        val record = try { c.read(TunnelWire.envBody(frame)) } catch (_: Exception) { null } ?: return
        val plain = RoomKey.open(r.recv, record) ?: return
        val fr = TunnelWire.parseStream(plain) ?: return
        val st = streams[fr.id] ?: return // a stream we already closed
        if (fr.body.isNotEmpty()) {
            // pending counts bytes queued but not yet written locally. Once it passes 4 MiB, the
            // stream is dropped.
            if (st.pending.addAndGet(fr.body.size) > OUT_MAX) {
                // A stream past its cap is closed rather than slowed, and the far side is told it ended.
                closeLocal(st); streams.remove(fr.id); sendStream(fr.id, true, ByteArray(0)); return
            }
            st.out.offer(fr.body)
        }
        // Empty bodies are never queued as data, so an empty array on out always means the far
        // side ended the stream.
        if (fr.fin) st.out.offer(ByteArray(0))
    }

    private class Local(val id: Int, val sock: Socket) {
        val out = LinkedBlockingQueue<ByteArray>()
        val pending = AtomicInteger(0)
        val closed = AtomicBoolean(false)
    }

    /**
     * Daemon threads, so open streams do not keep the process alive.
     */
    private fun spawn(name: String, block: () -> Unit) {
        val t = Thread({ try { block() } finally { threads.remove(Thread.currentThread()) } }, name)
        t.isDaemon = true
        threads.add(t)
        t.start()
    }

    private inner class Listener : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) {
            // Text frames only matter while the handshake is running.
            if (!muxing.get()) inbox.offer(text)
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            synchronized(rxLock) {
                if (muxing.get()) {
                    deliver(bytes.toByteArray())
                    return
                }
                inbox.offer(bytes.toByteArray())
            }
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            up.set(false)
            // During the handshake, the failure is queued so the waiting expect call throws it.
            if (!muxing.get()) inbox.offer(t)
            for (st in streams.values) closeLocal(st)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            up.set(false)
            for (st in streams.values) closeLocal(st)
        }
    }
}
