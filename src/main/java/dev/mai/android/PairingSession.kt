/*
 * Carries one phone through pairing, from a scanned code to a redeemed token. begin parses the
 * link, makes the key and its word phrase and dials the relay through a GatewayEnrol, then returns
 * Compare. The caller then polls tick, which reads the enrolment's phase and either keeps waiting,
 * redials or runs finish. finish closes the relay socket, opens the tunnel and posts two redeem
 * requests. Socket callbacks arrive on another thread, so conn, enrol and lastJoinMs are touched
 * only under lock, and each callback first checks that its enrolment is still the current one.
 */
package dev.mai.android

import java.util.Base64
import org.json.JSONObject

/**
 * The whole pairing, as a state machine with no UI: joins the relay, shows the words, and when the
 * machine admits this phone, redeems over the tunnel. Everything on the wire is an [Http] or
 * [RelaySocket] call.
 */
class PairingSession(
    private val net: Http,
    private val tunnel: Tunnel,
    private val words: List<String>,
    private val keyB64: () -> String,
    private val sign: (ByteArray) -> String,
    private val newId: () -> String,
    private val socket: RelaySocket = RelaySocket.okhttp,
    private val clock: () -> Long = System::currentTimeMillis,
    private val progress: (State) -> Unit = {},
) {
    sealed class State {
        object Idle : State()
        /** joined the relay; [phrase] is what this phone shows. [note] says something is unusual. */
        data class Compare(val phrase: List<String>, val note: String = "") : State()
        object Connecting : State()
        /**
         * The end of a successful pairing: the id and label chosen in begin, the token and grant
         * id from the redeem answer, and the route that was checked.
         */
        data class Done(val id: String, val label: String, val token: String, val grantId: String, val route: RelayRoute) : State()
        /** [retryable] is whether scanning the same code again could work: not if the code itself is wrong */
        data class Failed(val message: String, val retryable: Boolean = false) : State()
    }

    /** Guards the connection, the enrolment and [lastJoinMs], which the socket's callbacks touch too */
    private val lock = Any()
    private var conn: RelaySocket.Conn? = null
    private var enrol: GatewayEnrol? = null
    private var link: Gateway.Link? = null

    @Volatile var state: State = State.Idle; private set

    private var id = ""
    private var label = ""
    private var key = ""
    private var phrase = listOf<String>()
    /** when the relay was last asked to ring the reader's bell, or when waiting began */
    private var lastJoinMs = 0L

    // Each call takes a fresh id and trims the label: an empty or blank label becomes "phone", and
    // a longer one is cut to 48 characters. Every early return happens before anything touches the
    // network.
    fun begin(scanned: String, deviceLabel: String): State {
        id = newId()
        label = deviceLabel.trim().ifEmpty { "phone" }.take(48)

        // A code that does not parse fails without retry, because scanning it again cannot help. A
        // code starting with "mai1\n" gets OLD_CODE instead of the generic text.
        val l = Gateway.parseLink(scanned) ?: return fail(
            if (scanned.startsWith("mai1\n")) OLD_CODE
            else "That QR code is not a mai pairing code.")
        link = l

        key = try {
            keyB64()
        } catch (e: Exception) {
            return fail("This phone could not use its security hardware to make a key. ${e.message ?: e.javaClass.simpleName}")
        }

        // The words come from the fingerprint of the decoded public key. Any exception here, from
        // decoding or from the lookup, ends in the same non-retryable message.
        phrase = try {
            Gateway.words(TunnelWire.fingerprintOfBlob(Base64.getDecoder().decode(key)), words)
        } catch (e: Exception) {
            return fail("This app's word list is damaged — reinstall it.")
        }
        dial()
        // State is set without calling progress; the caller learns it from the return value.
        state = State.Compare(phrase)
        return state
    }

    /** Dial the relay and join the room. Called again if the relay drops us while waiting. */
    private fun dial() {
        synchronized(lock) {
            val l = link ?: return
            // The send callback reads conn at send time, so frames go out over whichever
            // connection is current. conn itself is assigned only after socket.open returns.
            val e = GatewayEnrol(
                l.room,
                key,
                sign,
                { t -> conn?.send(t) },
            )
            enrol = e
            // Starting the timer here makes the first poke wait a full REJOIN_MS after joining.
            lastJoinMs = clock()
            conn = socket.open(
                l.relay,
                { t ->
                    synchronized(lock) {
                        // A frame or close from a socket whose enrolment has been replaced, by a
                        // redial or by closeSocket, is dropped. Any frame that leaves the phase at
                        // WAITING restarts the rejoin timer.
                        if (enrol === e) {
                            e.onFrame(t)
                            if (e.phase == GatewayEnrol.Phase.WAITING) lastJoinMs = clock()
                        }
                    }
                },
                { synchronized(lock) { if (enrol === e) e.onClose() } },
            )
        }
    }

    /**
     * The dialog calls this on a timer while the words are showing. Once the machine admits this
     * phone it runs [finish], which blocks on the network.
     */
    fun tick(): State {
        // Outside Compare this is a no-op, so ticks after finish, fail or cancel keep returning
        // the same state.
        if (state !is State.Compare) return state
        val e = synchronized(lock) { enrol } ?: return fail("Nothing is pairing. Scan the code again.")

        return when (synchronized(lock) { e.phase }) {
            GatewayEnrol.Phase.ADMITTED -> finish(e)
            GatewayEnrol.Phase.DENIED -> fail(e.detail, retryable = true)
            GatewayEnrol.Phase.FAILED -> fail(sentence(e.detail), retryable = true)
            // The redial builds a new enrolment but keeps the same key and phrase, so the words on
            // screen do not change.
            GatewayEnrol.Phase.LOST -> {
                // The relay dropped us: dial again.
                closeSocket()
                dial()
                compare("")
            }
            GatewayEnrol.Phase.OFFLINE -> {
                pokeIfDue(e)
                // While offline, the enrolment's detail is shown as the note.
                compare(e.detail)
            }
            GatewayEnrol.Phase.WAITING -> {
                pokeIfDue(e)
                compare("")
            }
            else -> compare("")
        }
    }

    /** Ring the reader's bell again, but only once [REJOIN_MS] has passed since the last time */
    private fun pokeIfDue(e: GatewayEnrol) {
        synchronized(lock) {
            // lastJoinMs is set by the first dial. A tick 20_000 ms later pokes, but one at 19_999
            // ms does not.
            if (clock() - lastJoinMs >= REJOIN_MS) {
                lastJoinMs = clock()
                e.poke()
            }
        }
    }

    private fun compare(note: String): State {
        val s = State.Compare(phrase, note)
        // Data-class equality on phrase and note means steady ticks do not repeat progress
        // callbacks.
        if (s != state) { state = s; progress(s) }
        return state
    }

    // This runs on the thread that called tick and blocks on the tunnel and on two posts.
    private fun finish(e: GatewayEnrol): State {
        // The relay has done its part.
        closeSocket()
        state = State.Connecting
        progress(state)

        val l = link ?: return fail("Nothing is pairing. Scan the code again.")
        val origin = e.origin ?: return fail(
            "Your machine approved this phone but did not send its tunnel key. Update mai on that machine, then pair again.")
        val route = RelayRoute.fromLink(l, origin) ?: return fail(
            "The relay address in that code is not one this app can dial.")
        route.problem()?.let { return fail(it) }

        // A route whose pinned key does not match fails here, before the tunnel is opened or any
        // request is sent.
        route.pinnedStatic(clock()) ?: return fail(
            "The machine that answered is not the one in the code you scanned. Nothing was sent to it.")

        val base = try {
            tunnel.baseUrlFor(id, route)
        } catch (err: Exception) {
            return fail(err.message ?: "The tunnel could not be opened.", retryable = true)
        }

        // Fetch the redeem challenge over the tunnel
        val challenge = net.post("$base/api/gateway/redeem", e.redeemChallengeBody())
        val redeem = try {
            if (challenge.code != 200) throw IllegalArgumentException("Update mai on your machine and try again.")
            e.redeemBody(challenge.body, l.hostFp)
        } catch (err: Exception) {
            tunnel.close()
            // Turning a non-200 into an exception lets both error paths share the tunnel close.
            // Retry is offered only for a 5xx: 503 is retryable and 404 is not.
            return fail(err.message ?: "Update mai on your machine and try again.", retryable = challenge.code >= 500)
        }

        val resp = net.post("$base/api/gateway/redeem", redeem)
        // A body that is not JSON becomes null, which leaves the token empty, so the request
        // fails.
        val j = try { JSONObject(resp.body) } catch (_: Exception) { null }
        val token = j?.optString("token", "").orEmpty()
        if (resp.code != 200 || token.isEmpty()) {
            tunnel.close()
            val why = j?.optString("why", "").orEmpty()
            return fail(
                when {
                    why.isNotEmpty() -> "Your machine did not accept this phone: $why."
                    resp.code >= 500 -> "Your machine answered with an error while finishing the pairing."
                    else -> "Your machine refused to finish the pairing (HTTP ${resp.code})."
                },
                retryable = resp.code >= 500,
            )
        }

        // Done is returned without calling progress.
        state = State.Done(id, label, token, j?.optString("grant_id", "").orEmpty(), route)
        return state
    }

    fun cancel() {
        closeSocket()
        // Once Done, the tunnel is left open; in every other state it is closed.
        if (state !is State.Done) tunnel.close()
        state = State.Idle
    }

    private fun closeSocket() {
        synchronized(lock) {
            val c = conn; conn = null
            val e = enrol
            // Keep the enrolment only once it has reached a terminal phase.
            enrol = e?.takeIf { it.terminal() }
            try { c?.close() } catch (_: Exception) {}
        }
    }

    // fail never calls progress or closes the tunnel; the callers that need the tunnel closed
    // close it themselves.
    private fun fail(message: String, retryable: Boolean = false): State {
        closeSocket()
        state = State.Failed(message, retryable)
        return state
    }

    companion object {
        /** Shown when the scanned code uses the old "mai1" layout. */
        const val OLD_CODE =
            "That is an old pairing code. Update mai on your machine, then scan the code under Connect your phone."

        /** How long to wait before asking the relay to ring the reader's bell again */
        const val REJOIN_MS = 20_000L

        /** Turn the relay's reason into a sentence: first letter capitalised, ending in a full stop. */
        fun sentence(d: String): String {
            // For example, "room full" becomes "Room full.", and "Bad key." is kept as it is.
            if (d.isEmpty()) return "The relay refused this phone."
            val s = d.replaceFirstChar { it.uppercase() }
            return if (s.endsWith(".")) s else "$s."
        }
    }
}
