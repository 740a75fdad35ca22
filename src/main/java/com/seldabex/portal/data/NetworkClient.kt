package com.seldabex.portal.data

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Talks to the school server: form-encoded requests, JSON replies, one session cookie.
 * Never throws; a failed request comes back as {"status":"error","message":…}.
 */
object NetworkClient {
    var serverUrl: String = ""
    var sessionId: String? = null

    fun clearSession() {
        sessionId = null
    }

    suspend fun makeGetRequest(endpoint: String, params: Map<String, String> = emptyMap()): JSONObject {
        val query = encode(params)
        return request(if (query.isEmpty()) endpoint else "$endpoint?$query", null)
    }

    suspend fun makePostRequest(endpoint: String, params: Map<String, String>): JSONObject =
        request(endpoint, encode(params))

    private fun encode(params: Map<String, String>): String =
        params.entries.joinToString("&") { (k, v) ->
            URLEncoder.encode(k, "UTF-8") + "=" + URLEncoder.encode(v, "UTF-8")
        }

    private suspend fun request(path: String, body: String?): JSONObject = withContext(Dispatchers.IO) {
        try {
            val conn = URL("${serverUrl.trimEnd('/')}/$path").openConnection() as HttpURLConnection
            conn.connectTimeout = 10_000
            conn.readTimeout = 20_000
            sessionId?.let { conn.setRequestProperty("Cookie", it) }
            if (body != null) {
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                conn.outputStream.use { it.write(body.toByteArray()) }
            }
            val stream = if (conn.responseCode < 400) conn.inputStream else conn.errorStream
            conn.getHeaderField("Set-Cookie")?.let { sessionId = it.substringBefore(';') }
            val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            conn.disconnect()
            JSONObject(text)
        } catch (e: Exception) {
            JSONObject().put("status", "error").put("message", "Server error: ${e.localizedMessage}")
        }
    }
}
