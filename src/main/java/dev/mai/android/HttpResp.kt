/*
 * Pairs an integer code with a string body, as returned by Http's post and get.
 */
package dev.mai.android

data class HttpResp(val code: Int, val body: String)
