package dev.mai.android

import org.json.JSONObject

/**
 * Asks the paired machine to drop this phone's own access grant.
 *
 * Takes the [Http] seam so the revoke/skip/failure paths can be exercised
 * against a fake server.
 */
object Access {
    data class Result(val revoked: Boolean, val note: String)

    /**
     * Drop this phone's own server-side access on [baseUrl], authenticating with
     * its own grant [token]. [note] carries what the caller should surface when
     * [revoked] is false.
     */
    fun revokeSelf(http: Http, baseUrl: String, token: String, grantId: String): Result {
        /**
         * An empty grant id leaves nothing to name in the revoke body, so no request is sent. The
         * note tells the user to remove this phone on the machine instead.
         */
        if (grantId.isEmpty()) {
            return Result(
                false,
                "This phone was set up before mai could revoke access remotely. Open Settings → Remote on that machine to remove it there too."
            )
        }
        /**
         * With no base URL there is nowhere to send the request, so the grant is reported as still
         * in place.
         */
        if (baseUrl.isEmpty()) {
            return Result(
                false,
                "Couldn't reach that machine, so its access is still granted. Remove this phone in mai → Settings → Remote when you can."
            )
        }
        /**
         * The body names the grant to drop, and [token] goes along as the credential.
         */
        val body = JSONObject().put("id", grantId).toString()
        val r = http.post("$baseUrl/api/remote/access/revoke", body, token)
        return when (r.code) {
            200 -> Result(true, "")
            // 401: the grant is no longer accepted, so there is nothing left to drop.
            401 -> Result(true, "")
            else -> Result(
                false,
                "That machine answered but did not remove this phone's access (HTTP ${r.code}). Remove it in mai → Settings → Remote."
            )
        }
    }
}
