/*
 * Plain JUnit tests, run without Android, of the rules that pairing and the relay tunnel depend
 * on. The keys are fresh P-256 pairs for the machine and the phone plus a Noise key pair for the
 * tunnel. route() builds a RelayRoute whose tunnel key is signed the way enrolment would give it.
 * The tests cover pinning that tunnel key, parsing pairing links, the enrolment phase machine and
 * the signed redeem body. They also cover PairingSession redialling and cancel with a fake socket
 * and dialer, room-key sealing and records, Noise message 2, and loopback port candidates.
 */
package dev.mai.android

import dev.mai.android.GatewayEnrol.Phase
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules pairing and the relay tunnel rest on. */
class RelayRulesTest {
    /**
     * A fresh secp256r1 (P-256) key pair.
     */
    private fun ecKey(): KeyPair = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
    /**
     * The public key as the base64 of its SSH-format blob.
     */
    private fun b64(k: KeyPair) = TunnelWire.sshBlobB64(k.public as ECPublicKey)
    /**
     * The fingerprint of that blob, which is the form a pairing link's host parameter holds.
     */
    private fun fp(k: KeyPair) = TunnelWire.fingerprintOfBlob(Base64.getDecoder().decode(b64(k)))
    /**
     * Signs bytes with SHA256withECDSA and returns the signature as hex, which is the signer shape
     * the code under test takes.
     */
    private fun signer(k: KeyPair) = { m: ByteArray ->
        TunnelWire.hex(Signature.getInstance("SHA256withECDSA").run { initSign(k.private); update(m); sign() })
    }

    private val machine = ecKey()
    private val phone = ecKey()
    /**
     * 32 lowercase hex characters; parseLink refuses the uppercase form.
     */
    private val room = "0123456789abcdef0123456789abcdef"
    /**
     * A fixed clock, so expiry checks are exact.
     */
    private val now = 1_000_000L
    private val dh = Noise.KeyPair.generate()
    /** The machine's route as a good QR and enrolment give it. */
    private fun route(k: KeyPair = machine, exp: Long = now + 60_000) = RelayRoute("localhost", 8451, true, room, fp(machine),
        b64(k), TunnelWire.hex(dh.pk), exp, signer(k)(TunnelWire.bindingHash(b64(k), dh.pk, exp)))

    @Test
    fun pinnedStaticRefusesATunnelKeyNotTiedToTheScannedMachine() {
        // A good route yields the tunnel key's bytes.
        assertArrayEquals(dh.pk, route().pinnedStatic(now))
        // Another machine's key, even with its own good signature, is not the fingerprint scanned.
        assertNull(route(k = ecKey()).pinnedStatic(now))
        // An expiry equal to now already counts as expired.
        assertNull(route(exp = now).pinnedStatic(now))
        // The signature covers the tunnel key and its expiry.
        assertNull(route().copy(originDh = TunnelWire.hex(Noise.KeyPair.generate().pk)).pinnedStatic(now))
        // An expiry later than the one that was signed fails the signature check.
        assertNull(route().copy(originDhExp = now + 120_000).pinnedStatic(now))
        // A key that isn't base64 and a tunnel key that isn't hex both give null rather than an
        // exception.
        assertNull(route().copy(originKey = "%%").pinnedStatic(now))
        assertNull(route().copy(originDh = "zz".repeat(32)).pinnedStatic(now))
    }

    @Test
    fun parseLinkKeepsPlusesAndFirstValuesAndRefusesWhatItCannotDial() {
        // The parameters are in the fragment. A literal + stays +, %2B decodes to +, the relay is
        // percent-decoded, and the second room is ignored.
        val link = "https://gateway.example/connect#room=$room&host=SHA256:a+b%2Bc&relay=wss%3A%2F%2Flocalhost%3A8451%2Fr&room=${"f".repeat(32)}"
        assertEquals(Gateway.Link(room, "SHA256:a+b+c", "wss://localhost:8451/r"), Gateway.parseLink(link))
        // Without a relay parameter, the default relay is used.
        assertEquals(Gateway.DEFAULT_RELAY, Gateway.parseLink("x#room=$room&host=SHA256:h")?.relay)
        for (bad in listOf("https://gateway.example/connect", "x#room=${room.uppercase()}&host=SHA256:h", "x#room=$room&host=h",
            "x#room=$room&host=SHA256:h&relay=ws://localhost/r", "x#room=$room&host=SHA256:h%")) assertNull(bad, Gateway.parseLink(bad))
    }

    @Test
    fun enrolmentStepsOnTheRelaysFramesUntilAnOutcomeThatLaterFramesCannotChange() {
        val sent = mutableListOf<JSONObject>()
        // Every frame an enrolment sends is recorded as JSON in sent.
        fun enrol() = GatewayEnrol(room, b64(phone), signer(phone), { sent += JSONObject(it) })
        val e = enrol()
        // An empty nonce is ignored: the phase stays DIALING and nothing is sent.
        e.onFrame("""{"t":"challenge","nonce":""}""")
        assertEquals(Phase.DIALING, e.phase)
        // A real nonce is answered with a claim in the phone role, signed over connectChallenge of
        // that nonce.
        e.onFrame("""{"t":"challenge","nonce":"n1"}""")
        val claim = sent.single()
        assertEquals(Phase.PROVING to "phone", e.phase to claim.getString("role"))
        assertTrue(TunnelWire.verifyHex(phone.public as ECPublicKey, TunnelWire.connectChallenge("n1"), claim.getString("sig")))
        // Once connected, a join for the room is sent.
        e.onFrame("""{"t":"connected"}""")
        assertEquals(Phase.WAITING to room, e.phase to sent.last().getString("room"))
        // no_host_online parks the enrolment as OFFLINE; poke sends a second join and returns it
        // to WAITING.
        e.onFrame("""{"t":"refused","reason":"no_host_online"}""")
        assertEquals(Phase.OFFLINE, e.phase)
        e.poke()
        assertEquals(Phase.WAITING to 2, e.phase to e.joins)
        // After a close the enrolment asks to be redialled, and a poke sends no further join.
        e.onClose()
        assertTrue(e.shouldRedial())
        e.poke()
        assertEquals(2, e.joins)
        // A ready for another room fails the enrolment, and once FAILED even a matching ready
        // changes nothing.
        e.onFrame("""{"t":"ready","room":"${"f".repeat(32)}"}""")
        assertEquals(Phase.FAILED, e.phase)
        e.onFrame("""{"t":"ready","room":"$room"}""")
        assertEquals(Phase.FAILED, e.phase)

        // A refusal without a reason right after the claim means the relay refused the key.
        val key = enrol().apply { onFrame("""{"t":"challenge","nonce":"n"}"""); onFrame("""{"t":"refused"}""") }
        assertEquals(Phase.FAILED to "the relay refused this device's key", key.phase to key.detail)
        // declined_by_host gives DENIED, and a later close leaves it DENIED.
        val no = enrol().apply { onFrame("""{"t":"connected"}"""); onFrame("""{"t":"refused","reason":"declined_by_host"}"""); onClose() }
        assertEquals(Phase.DENIED, no.phase)
        // A ready for this room carrying an origin admits the enrolment and keeps the origin
        // fields as given.
        val yes = enrol().apply { onFrame("""{"t":"connected"}"""); onFrame("""{"t":"ready","room":"$room","origin":{"key":"k","dh":"d","exp":5,"sig":"s"}}""") }
        assertEquals(Phase.ADMITTED to GatewayEnrol.Origin("k", "d", 5, "s"), yes.phase to yes.origin)
    }

    @Test
    fun theRedeemIsSignedOnlyForThisKeyAndTheScannedMachine() {
        val e = GatewayEnrol(room, b64(phone), signer(phone), {})
        // A challenge as the machine would send it: version 2, the phone's key, the machine as
        // target, a 64-hex-character nonce and a numeric ts.
        val ch = JSONObject().put("v", 2).put("key", b64(phone)).put("target", fp(machine)).put("nonce", "ab".repeat(32)).put("ts", now)
        // The returned sig verifies against redeemV2Hash of the key, the target, the nonce and the
        // ts.
        val body = JSONObject(e.redeemBody(ch.toString(), fp(machine)))
        assertTrue(TunnelWire.verifyHex(phone.public as ECPublicKey,
            TunnelWire.redeemV2Hash(b64(phone), fp(machine), "ab".repeat(32), now), body.getString("sig")))
        // A wrong target, a wrong key, a ts given as a string or an uppercase nonce each throw
        // IllegalArgumentException instead of being signed.
        for (bad in listOf(JSONObject(ch.toString()).put("target", fp(ecKey())), JSONObject(ch.toString()).put("key", b64(ecKey())),
            JSONObject(ch.toString()).put("ts", "$now"), JSONObject(ch.toString()).put("nonce", "AB".repeat(32))))
            assertThrows(IllegalArgumentException::class.java) { e.redeemBody(bad.toString(), fp(machine)) }
    }

    /** A relay socket that records what the session opens, sends and closes. */
    private class Sock : RelaySocket {
        /**
         * Keeps the callbacks, so the test can play the relay's frames and a close on this
         * connection.
         */
        inner class Conn(val onText: (String) -> Unit, val onClose: () -> Unit) : RelaySocket.Conn {
            val sent = mutableListOf<String>(); var closed = false
            override fun send(text: String) { sent += text }
            override fun close() { closed = true }
        }
        val conns = mutableListOf<Conn>()
        /**
         * Records each opened connection in order, so conns[0] is the first dial and conns[1] the
         * redial.
         */
        override fun open(url: String, onText: (String) -> Unit, onClose: () -> Unit) = Conn(onText, onClose).also { conns += it }
    }

    /**
     * A fake dialer that tracks only whether a tunnel is up; open reports port 1.
     */
    private class Dialer : Tunnel.Dialer {
        var up = false
        override fun open(route: RelayRoute): Int { up = true; return 1 }
        override fun close() { up = false }
        override fun isUp() = up
    }

    /**
     * 256 words, one for each byte value.
     */
    private val words = (0 until 256).map { "w$it" }
    /**
     * Any HTTP call fails the test, which shows that these flows send no request.
     */
    private val noHttp = object : Http {
        override fun post(url: String, body: String, bearer: String) = error("nothing may be sent")
        override fun get(url: String) = error("nothing may be sent")
    }
    private val link = "https://gateway.example/connect#room=$room&host=${fp(machine)}&relay=wss://localhost:8451/r"

    @Test
    fun aDroppedRelayIsRedialledWithTheSameWordsAndCancelClosesSocketAndTunnel() {
        var clock = 0L
        val sock = Sock(); val dialer = Dialer()
        val tunnel = Tunnel { dialer }
        // The clock lambda lets the test step time across REJOIN_MS.
        val s = PairingSession(noHttp, tunnel, words, { b64(phone) }, signer(phone), { "id" }, sock, { clock })
        val phrase = (s.begin(link, "") as PairingSession.State.Compare).phrase
        // The phrase is derived from the phone's fingerprint over the word list.
        assertEquals(Gateway.words(fp(phone), words), phrase)
        sock.conns[0].onText("""{"t":"connected"}""")
        // The socket drops after connected. The next tick keeps comparing with the same phrase,
        // closes the old connection and dials a second one.
        sock.conns[0].onClose()
        assertEquals(PairingSession.State.Compare(phrase), s.tick())
        assertEquals(2 to true, sock.conns.size to sock.conns[0].closed)
        // A late frame on the dropped socket makes the old enrolment send nothing on the new one.
        sock.conns[0].onText("""{"t":"connected"}""")
        assertEquals(0, sock.conns[1].sent.size)
        sock.conns[1].onText("""{"t":"connected"}""")
        // While waiting, the join is sent again only once REJOIN_MS has passed.
        clock = PairingSession.REJOIN_MS - 1
        s.tick()
        assertEquals(1, sock.conns[1].sent.size)
        clock++
        s.tick()
        assertEquals(2, sock.conns[1].sent.size)

        // Brings the dialer up, so the check after cancel shows that cancel took it down.
        tunnel.baseUrlFor("other", route())
        s.cancel()
        // Cancel returns the session to Idle, closes the live socket and takes the tunnel down.
        assertEquals(PairingSession.State.Idle, s.tick())
        assertTrue(sock.conns[1].closed)
        assertFalse(dialer.up)
    }

    @Test
    fun aMachineThatIsNotTheScannedOneGetsNoTunnelAndNoRequest() {
        val sock = Sock(); val dialer = Dialer()
        val s = PairingSession(noHttp, Tunnel { dialer }, words, { b64(phone) }, signer(phone), { "id" }, sock)
        s.begin(link, "")
        // A route signed by an unrelated key. Its expiry uses real time because this session uses
        // its default clock.
        val other = route(k = ecKey(), exp = System.currentTimeMillis() + 60_000)
        sock.conns[0].onText("""{"t":"connected"}""")
        // A ready frame carrying that other machine's origin fails against the scanned
        // fingerprint, so the session fails and the dialer stays down.
        sock.conns[0].onText(JSONObject().put("t", "ready").put("origin", JSONObject().put("key", other.originKey)
            .put("dh", other.originDh).put("exp", other.originDhExp).put("sig", other.originDhSig)).toString())
        val failed = s.tick() as PairingSession.State.Failed
        assertTrue(failed.message, failed.message.startsWith("The machine that answered is not the one"))
        assertFalse(dialer.up)
    }

    @Test
    fun roomRecordsOpenOnceInOrderOnlyForTheirEpochAndSender() {
        // Key bytes 0 to 31.
        val key = ByteArray(32) { it.toByte() }
        // A's send cipher and B's receive cipher for epoch 1 come from the same key, so A's
        // records open at B.
        val tx = RoomKey.pair(key, 1, "A", "B").send
        val rx = RoomKey.pair(key, 1, "B", "A").recv
        val (r0, r1, r2) = listOf("a", "b", "c").map { RoomKey.seal(tx, it.toByteArray()) }
        // Changing the last byte makes authentication fail.
        val forged = r1.copyOf().also { it[it.size - 1] = (it.last() + 1).toByte() }
        assertNull(RoomKey.open(rx, forged))
        // r1 opens first. After that, r0 fails as older and r1 fails as a replay.
        assertEquals("b", String(RoomKey.open(rx, r1)!!))
        assertNull(RoomKey.open(rx, r0))
        assertNull(RoomKey.open(rx, r1))
        // A cipher for a different epoch, or one for the other direction, fails; the untouched r2
        // still opens afterwards.
        assertNull(RoomKey.open(RoomKey.Cipher(2, rx.key), r2))
        assertNull(RoomKey.open(RoomKey.pair(key, 1, "A", "B").recv, r2))
        assertEquals("c", String(RoomKey.open(rx, r2)!!))

        // A key record: the room key boxed to this phone's tunnel key under its fingerprint and the epoch.
        fun record(epoch: Int, boxEpoch: Int = epoch, fp: String = "me"): ByteArray {
            // The box key hashes, under a label, the ephemeral key, the phone's tunnel key and
            // their X25519 shared secret.
            val eph = Noise.KeyPair.generate()
            val k = TunnelWire.lpHash("mai-roomkey-box-v1", listOf(eph.pk, dh.pk, NoisePrims.x25519(eph.sk, dh.pk)))
            // The box is the ephemeral public key followed by the sealed room key. The epoch byte
            // and the fingerprint go into the seal too, so a record with a different epoch or fp
            // won't open.
            val box = eph.pk + NoisePrims.seal(k, ByteArray(12), byteArrayOf(boxEpoch.toByte()) + fp.toByteArray(), key)
            val keys = JSONObject().put("fp", fp).put("box", Base64.getEncoder().encodeToString(box))
            // A record is a 0 byte followed by JSON holding v, epoch and the list of keys.
            return byteArrayOf(0) + JSONObject().put("v", 1).put("epoch", epoch).put("keys", JSONArray().put(keys)).toString().toByteArray()
        }
        assertArrayEquals(key, RoomKey.readRecord(record(1), dh, "me")?.roomKey)
        // A record whose epoch differs from the boxed one, epoch 0, and a box for another
        // fingerprint are each refused.
        assertNull(RoomKey.readRecord(record(2, boxEpoch = 1), dh, "me"))
        assertNull(RoomKey.readRecord(record(0), dh, "me"))
        assertNull(RoomKey.readRecord(record(1, fp = "other"), dh, "me"))
    }

    @Test
    fun aMessage2ThatDoesNotOpenLeavesTheHandshakeAsItWas() {
        val s = Noise.KeyPair.generate(); val rs = Noise.KeyPair.generate()
        val init = Noise.Initiator(s, rs.pk, "p".toByteArray())
        val m1 = init.writeMessage1("hi".toByteArray())
        // The responder's side, from the same Noise steps.
        val r = Noise.SymmetricState(Noise.PROTOCOL).apply { mixHash("p".toByteArray()); mixHash(rs.pk) }
        // Message 1 is laid out as a 32-byte ephemeral key, 48 bytes of encrypted static key (32
        // plus a 16-byte tag), then the payload.
        val re = m1.copyOf(32)
        r.mixHash(re); r.mixKey(NoisePrims.x25519(rs.sk, re))
        val spk = r.decryptAndHash(m1.copyOfRange(32, 80))!!
        r.mixKey(NoisePrims.x25519(rs.sk, spk))
        assertEquals("hi", String(r.decryptAndHash(m1.copyOfRange(80, m1.size))!!))
        val e = Noise.KeyPair.generate()
        // The responder's new ephemeral key is mixed with the initiator's ephemeral and static
        // keys, and an empty encrypted payload completes message 2.
        r.mixHash(e.pk); r.mixKey(NoisePrims.x25519(e.sk, re)); r.mixKey(NoisePrims.x25519(e.sk, spk))
        val m2 = e.pk + r.encryptAndHash(ByteArray(0))

        // Byte 40 falls in the tag after the 32-byte key. The corrupted message returns null, and
        // the same initiator can still read the real one afterwards.
        assertNull(init.readMessage2(m2.copyOf().also { it[40] = (it[40] + 1).toByte() }))
        val t = init.readMessage2(m2)!!.second
        // The initiator's send transport matches the first cipher of the responder's split.
        assertEquals("ok", String(r.split().first.decryptWithAd(ByteArray(0), t.write("ok".toByteArray()))!!))
    }

    @Test
    fun loopbackPortsWrapInsideTheirRange() {
        // One past the highest port in the range.
        val top = LoopbackPort.LOW + LoopbackPort.SPAN
        // Tries room names until the first candidate lies within TRIES of the top, which forces a
        // wrap.
        val ports = (0 until 100_000).asSequence().map { LoopbackPort.candidates("r$it", "SHA256:x") }.first { it[0] > top - LoopbackPort.TRIES }
        // Candidates run up to the top and then continue from LOW, TRIES in all. For example, if
        // the first is top − 2, two ports come from the top and TRIES − 2 from LOW.
        assertEquals((ports[0] until top) + (LoopbackPort.LOW until LoopbackPort.LOW + LoopbackPort.TRIES - (top - ports[0])), ports)
    }
}
