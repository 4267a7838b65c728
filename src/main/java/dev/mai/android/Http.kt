/*
 * Declares the two requests that callers send through the Http seam, POST and GET, and each
 * returns an HttpResp.
 */
package dev.mai.android

/** HTTP seam. */
interface Http {
    fun post(url: String, body: String, bearer: String = ""): HttpResp
    fun get(url: String): HttpResp
}
