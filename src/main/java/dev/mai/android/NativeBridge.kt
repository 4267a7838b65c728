package dev.mai.android

import android.content.Context
import android.webkit.JavascriptInterface
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * The JS to native bridge.
 *
 *  - A quick lookup or store write runs SYNC through [callSync] and answers inline.
 *  - A method that waits on the network, a QR, or the user runs through [callAsync] and answers
 *    by request id through [Host.resolve].
 *  - Either way it answers {ok:true,...} or {ok:false,error}.
 *
 * Unknown methods are answered with an "unknown method" error.
 */
class NativeBridge(private val host: Host) {

    /** The in-flight pairing, if any. */
    @Volatile private var pair: PairingSession? = null

    // MARK: sync

    /** Sync methods run on the JS bridge thread and answer inline. */
    @JavascriptInterface
    fun callSync(method: String, argsJson: String): String {
        return try {
            // An empty string means no args. Malformed JSON throws and is answered by the generic
            // handler below.
            val a = if (argsJson.isEmpty()) JSONObject() else JSONObject(argsJson)
            when (method) {

              // -------- connections ----------------------------------------------------------

              "listConnections" -> JSONObject()
                  .put("connections", JSONArray().apply {
                      host.store().all().forEach { put(it.toSafeJson()) }
                  })
                  .put("activeId", host.store().active()?.id ?: "")
                  .ok()

              "activeConnection" -> {
                  // With no active connection the reply carries an empty object and has:false.
                  val active = host.store().active()
                  JSONObject().put("connection", active?.toSafeJson() ?: JSONObject())
                      .put("has", active != null)
                      .ok()
              }

              "saveConnection" -> {
                  val parsed = MaiUrl.parse(a.optString("url"), a.optString("token"))
                  if (parsed.token.isEmpty()) {
                      // The token check runs before the cleartext check, so a tokenless URL never
                      // asks for cleartext confirmation.
                      return err("That address has no token in it. Scan the QR in mai's Settings → Remote, or paste the whole URL including “?token=”.")
                  }
                  // Cleartext to a public host is only saved once the UI sends its confirmation flag.
                  if (parsed.cleartextToPublic && !a.optBoolean("acceptCleartext", false)) {
                      return err("cleartext_unconfirmed")
                  }
                  // An empty id creates a new connection. A given id overwrites the stored one.
                  val id = a.optString("id").takeIf { it.isNotEmpty() } ?: host.store().newId()
                  // Trimmed and capped at 48 characters, so a 60-character label keeps its first
                  // 48. A blank label falls back to a suggested one.
                  val requestedLabel = a.optString("label").trim().take(48)
                  val label = if (requestedLabel.isEmpty()) host.store().suggestLabel(parsed, ConnKind.of(a.optString("kind"))) else requestedLabel
                  host.store().save(Connection(
                      id = id,
                      label = label,
                      kind = ConnKind.of(a.optString("kind")),
                      baseUrl = parsed.baseUrl,
                      token = parsed.token,
                      createdMs = a.optString("id").takeIf { it.isNotEmpty() }?.let { host.store().byId(it)?.createdMs } ?: System.currentTimeMillis(),
                      lastUsedMs = a.optString("id").takeIf { it.isNotEmpty() }?.let { host.store().byId(it)?.lastUsedMs } ?: 0L,
                  ))
                  JSONObject().put("id", id).ok()
              }

              "renameConnection" -> {
                  val label = a.optString("label").trim()
                  if (label.isEmpty()) return err("Give it a name.")
                  // rename returns false when no connection has this id.
                  if (!host.store().rename(a.optString("id"), label)) return err("That connection is gone.")
                  JSONObject().ok()
              }

              "deleteConnection" -> {
                // This deletes only the local copy. Revoking access on the machine is done by
                // disconnectConnection.
                host.store().delete(a.optString("id"))
                JSONObject().ok()
              }

              "openConnection" -> { host.openConnection(a.optString("id")); JSONObject().ok() }

              "inspect" -> {
                  val parsed = MaiUrl.parse(a.optString("url"), a.optString("token"))
                  JSONObject()
                      .put("baseUrl", parsed.baseUrl)
                      .put("host", parsed.host)
                      .put("scheme", parsed.scheme)
                      .put("reach", parsed.reach.name.lowercase())
                      .put("hasToken", parsed.token.isNotEmpty())
                      .put("tokenIsGrant", parsed.tokenIsGrant)
                      .put("cleartextToPublic", parsed.cleartextToPublic)
                      .put("sentence", MaiUrl.reachSentence(parsed))
                      .put("suggestedLabel", host.store().suggestLabel(parsed, ConnKind.of(a.optString("kind"))))
                      .ok()
              }

              // -------- gate -----------------------------------------------------------------

              "gateStatus" -> AppGate.toJson(AppGate.current(host.ctx()), host.ctx()).ok()

              // -------- system ---------------------------------------------------------------

              "copyText" -> {
                host.copyText(a.optString("label", "mai"), a.optString("text"))
                JSONObject().ok()
              }

              "shareText" -> {
                if (host.shareText(a.optString("subject"), a.optString("text"))) JSONObject().ok()
                else err("Nothing on this phone can share that.")
              }

              "openExternal" -> { host.openExternal(a.optString("url")); JSONObject().ok() }

              "notificationsAllowed" -> JSONObject().put("allowed", host.notificationsAllowed()).ok()

              "appInfo" -> host.appInfoJson().ok()

              "pairCancel" -> { pair?.cancel(); pair = null; JSONObject().ok() }

              "openDemo" -> { host.openDemo(); JSONObject().ok() }

              else -> err("unknown method: $method")
            }
        } catch (e: MaiUrl.ParseError) {
            // ParseError is caught before Exception so its own message is reported.
            err(e.message ?: "That address didn't parse.")
        } catch (e: Exception) {
            // A null message falls back to the exception's class name.
            err(e.message ?: e.javaClass.simpleName)
        }
    }

    // MARK: async

    /**
     * Async methods answer through [Host.resolve].
     *
     * testConnection never answers ok:false: every outcome, including a parse or network
     * failure, is an {ok:true} payload whose result field tells whether the test passed.
     */
    @JavascriptInterface
    fun callAsync(reqId: String, method: String, argsJson: String) {
        // Malformed args become an empty object here instead of an error, so the method still runs
        // and reads only defaults from optString and optBoolean.
        val a = try { if (argsJson.isEmpty()) JSONObject() else JSONObject(argsJson) } catch (e: Exception) { JSONObject() }
        when (method) {

          "requestNotifications" -> host.requestNotifications(reqId)

          "disconnectConnection" -> host.runOffThread {
              val conn = host.store().byId(a.optString("id"))
              if (conn == null) { host.resolve(reqId, err("That connection is already gone.")); return@runOffThread }
              // A failure to get the tunnel URL does not stop the disconnect. The revoke is still
              // tried and the local copy is still deleted.
              val url = try { Tunnel.shared.baseUrlOrEmpty(conn) } catch (e: Exception) { "" }
              // Revoke the phone on the machine first, while the token still authenticates,
              // then delete the local copy.
              val revoke = try { Access.revokeSelf(Net, url, conn.token, conn.grantId) }
              catch (e: Exception) { Access.Result(false, "Couldn't reach that machine, so its access is still granted. Remove this phone in mai → Settings → Remote when you can.") }
              // The tunnel is closed only when the deleted connection is the one it currently
              // serves. Closing it comes after the revoke, which may still need it.
              if (Tunnel.shared.activeId() == conn.id) Tunnel.shared.close()
              host.store().delete(conn.id)
              // The reply is ok:true even when the revoke failed. revoked and note tell the UI
              // whether the machine still grants access.
              host.resolve(reqId, JSONObject().put("ok", true).put("revoked", revoke.revoked).put("note", revoke.note).toString())
          }

          // Parse and probe together; a parse failure comes back as a result with the
          // parser's message as its detail.
          "testConnection" -> host.runOffThread {
              val json = try {
                  val parsed = MaiUrl.parse(a.optString("url"), a.optString("token"))
                  val probe = Probe.test(parsed.baseUrl, parsed.token)
                  // ok is always true here. result carries whether the probe passed.
                  probe.toJson().put("ok", true).put("result", probe.ok)
              } catch (e: MaiUrl.ParseError) {
                  JSONObject().put("ok", true).put("result", false)
                      .put("headline", "That address didn't parse").put("detail", e.message ?: "").put("authFailed", false)
              } catch (e: Exception) {
                  JSONObject().put("ok", true).put("result", false)
                      .put("headline", "Couldn't test that address").put("detail", e.message ?: e.javaClass.simpleName).put("authFailed", false)
              }
              host.resolve(reqId, json.toString())
          }

          "scanQr" -> host.scanQr(reqId)

          "checkUpdate" -> host.runOffThread {
              val d = AppGate.refresh(host.ctx(), force = true)
              host.resolve(reqId, AppGate.toJson(d, host.ctx()).put("ok", true)
                  .put("canInstall", Updater.canInstall(host.ctx())).toString())
              // The emit goes after the resolve so other listeners get the refreshed gate state as
              // well as the caller.
              host.emit("gate", AppGate.toJson(d, host.ctx()).toString())
          }

          "startUpdate" -> host.runOffThread {
              val d = AppGate.refresh(host.ctx(), force = true)
              // When not blocked there is nothing to install. The fresh gate state is still
              // emitted so the UI can update.
              if (!d.blocked) {
                  host.resolve(reqId, err("This app is already up to date."))
                  host.emit("gate", AppGate.toJson(d, host.ctx()).toString())
                  return@runOffThread
              }
              // Without a sha256 the in-app installer is not used; the release page is opened
              // externally instead.
              val releaseUrl = d.url
              // An empty sha256 skips the in-app download. An empty release URL as well means
              // there is nothing to offer.
              if (d.sha256.isEmpty()) {
                  if (releaseUrl.isEmpty()) host.resolve(reqId, err("No download is published for this version yet. Try again later."))
                  else { host.openExternal(releaseUrl); host.resolve(reqId, JSONObject().put("ok", true).put("external", true).toString()) }
                  return@runOffThread
              }
              // The download reports its failure through the callback. error stays empty if the
              // callback is never called.
              var error = ""
              val apk = Updater.download(host.ctx(), d) { error = it }
              if (apk == null) { host.resolve(reqId, JSONObject().put("ok", false).put("error", error).toString()); return@runOffThread }
              host.startInstall(reqId, apk)
          }

          "pairBegin" -> {
              val session = host.newPairing { st -> host.emit("pair", stateJson(st)) }
              // This replaces the reference that pairTick and pairCancel use. It is set on the bridge
              // thread, before the work goes off it, so a pairCancel that follows finds this session.
              pair = session
              host.runOffThread {
                  // The first state goes through stateJson, so a Done from begin is saved just like a
                  // Done from tick.
                  host.resolve(reqId, stateJson(session.begin(a.optString("qr"), host.deviceLabel())))
              }
          }

          "pairTick" -> host.runOffThread {
              val s = pair
              // pairTick before any pairBegin, or after pairCancel, gets this error.
              if (s == null) host.resolve(reqId, err("Nothing is pairing. Scan the code again."))
              else host.resolve(reqId, stateJson(s.tick()))
          }

          else -> host.resolve(reqId, err("unknown method: $method"))
        }
    }

    /** Pairing state as the JSON the UI reads back. A Done state is saved first. */
    private fun stateJson(st: PairingSession.State): String = when (st) {
        is PairingSession.State.Connecting  -> JSONObject().put("state", "connecting").ok()
        is PairingSession.State.Compare     -> JSONObject().put("state", "compare")
            .put("phrase", JSONArray(st.phrase)).put("note", st.note).ok()
        is PairingSession.State.Done        -> { save(st); JSONObject().put("state", "done").put("id", st.id).ok() }
        is PairingSession.State.Failed      -> JSONObject().put("state", "failed").put("message", st.message).put("retryable", st.retryable).ok()
        else                                -> JSONObject().put("state", "idle").ok()
    }

    /** Same route → one saved connection; older ones for that route are replaced. */
    private fun save(d: PairingSession.State.Done) {
        val store = host.store()
        val same = store.all().filter { it.route?.roomId == d.route.roomId && it.route?.originFp == d.route.originFp }
        // Other connections on the same route are removed. The one with d.id is kept, because the
        // save below overwrites it.
        same.filter { it.id != d.id }.forEach { store.delete(it.id) }
        store.save(Connection(
            id = d.id,
            // Keeps the label of an existing connection for the same route.
            label = same.firstOrNull()?.label ?: store.uniqueLabel("My mai"),
            kind = ConnKind.RELAY,
            baseUrl = "",
            token = d.token, route = d.route, grantId = d.grantId,
        ))
        // A freshly paired connection always becomes the active one.
        store.setActive(d.id)
    }

    /**
     * put changes the receiver, so ok:true is added to the object that was built and then
     * serialized.
     */
    private fun JSONObject.ok(): String = put("ok", true).toString()
    private fun err(message: String): String = JSONObject().put("ok", false).put("error", message).toString()

    // MARK: host

    interface Host {
        fun store(): ConnectionStore
        fun ctx(): Context
        fun resolve(reqId: String, payload: String)
        fun emit(name: String, json: String)
        fun runOffThread(block: () -> Unit)
        fun requestNotifications(reqId: String)
        fun notificationsAllowed(): Boolean
        fun scanQr(reqId: String)
        fun startInstall(reqId: String, apk: File)
        fun copyText(label: String, text: String)
        fun shareText(subject: String, text: String): Boolean
        fun openExternal(url: String)
        fun openConnection(id: String)
        fun openDemo()
        fun appInfoJson(): JSONObject
        fun deviceLabel(): String
        fun newPairing(progress: (PairingSession.State) -> Unit): PairingSession
    }
}
