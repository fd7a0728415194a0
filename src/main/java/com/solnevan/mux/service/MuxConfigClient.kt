/*
 * Sends one JSON POST per fetch on the IO dispatcher. A non-2xx status becomes a MuxApiException
 * carrying the API's message or a fallback text. A 2xx body is parsed into a
 * FetchedMuxConfiguration, and malformed JSON becomes an IOException. The connection is
 * disconnected on every path.
 */
package com.solnevan.mux.service

import com.solnevan.mux.model.FetchedMuxConfiguration
import com.solnevan.mux.model.MuxConfiguration
import java.io.IOException
import java.net.HttpURLConnection
import java.net.Proxy
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

/**
 * Fetches an instance's configuration from the config API by access code and password. The API's
 * address is the system property "mux.api.url", so a local server can stand in for it.
 */
class MuxConfigClient {
    /**
     * False connects directly; true goes through the system's proxy selector.
     */
    @Volatile
    var useSystemProxy = false

    suspend fun fetch(accessCode: String, password: String): FetchedMuxConfiguration = withContext(Dispatchers.IO) {
        // The property is read on every call, so a change applies to the next fetch. Trailing
        // slashes are trimmed, so a base ending in "/" still gives exactly one slash before
        // "config".
        val url = URL(System.getProperty(API_URL_PROPERTY, DEFAULT_API_URL).trimEnd('/') + "/config")
        // Proxy.NO_PROXY skips any proxy; the plain openConnection uses the default proxy
        // selector.
        val connection = (if (useSystemProxy) url.openConnection() else url.openConnection(Proxy.NO_PROXY)) as HttpURLConnection
        try {
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            val request = JSONObject().put("access_code", accessCode).put("password", password)
            connection.outputStream.use { it.write(request.toString().toByteArray(Charsets.UTF_8)) }
            // Reading responseCode sends the request and waits for the response; the connect and
            // read steps each time out after 15 seconds.
            val status = connection.responseCode
            // The error stream can be null, and then the body is empty.
            val body = (if (status in 200..299) connection.inputStream else connection.errorStream)
                ?.use { String(it.readBytes(), Charsets.UTF_8) }.orEmpty()
            if (status !in 200..299) {
                // An error body that is not JSON, or has no message, gives null here, and the
                // fallback text with the status is used.
                val message = runCatching { JSONObject(body).optString("message") }.getOrNull()
                throw MuxApiException(status, message?.ifBlank { null } ?: "接口返回 HTTP $status")
            }
            try {
                val json = JSONObject(body)
                FetchedMuxConfiguration(
                    accessCode = json.optString("access_code", accessCode),
                    name = json.optString("name", accessCode),
                    configuration = MuxConfiguration.fromJson(json.getJSONObject("config")),
                )
            } catch (exception: JSONException) {
                // A missing "config" object or bad fields inside it end up here as an IOException
                // that includes the parser's message.
                throw IOException("接口返回的配置无效：${exception.message}")
            }
        } finally {
            connection.disconnect()
        }
    }

    companion object {
        const val API_URL_PROPERTY = "mux.api.url"
        private const val DEFAULT_API_URL = "https://api.demo-tunnel.example/mux"
        private const val TIMEOUT_MS = 15_000
    }
}
