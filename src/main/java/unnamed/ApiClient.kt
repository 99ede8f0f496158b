/*
 * Performs synchronous JSON requests over HttpURLConnection and wraps the status, parsed body and
 * Date header in an ApiResponse. request sends a GET when body is null and a POST with a
 * fixed-length UTF-8 JSON body otherwise. requestWithOptions drops arguments by bit mask and fixes
 * the read timeout at 20 seconds. The optional Transform receives the connection before any
 * setting is applied and null once the call ends, whether it returned or threw.
 */
package unnamed

import android.os.Build
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

object ApiClient {
    /**
     * Sent on every request and by the update download, with the platform release version
     * appended.
     */
    val USER_AGENT: String = "OpenCRMApp/1.0.3 (Android ${Build.VERSION.RELEASE})"

    @JvmStatic
    @Throws(IOException::class)
    fun request(
        url: String,
        body: JSONObject?,
        key: String?,
        readTimeout: Int,
        connectionListener: Transform?,
        onSend: RequestListener?
    ): ApiResponse {
        val connection = URL(url).openConnection() as HttpURLConnection
        connectionListener?.transform(connection)
        var responseRead = false
        val response = try {
            connection.connectTimeout = 15_000
            connection.readTimeout = readTimeout
            connection.useCaches = false
            // Redirects are not followed, so a 3xx status and its body come back to the caller as
            // they are.
            connection.instanceFollowRedirects = false
            connection.setRequestProperty("User-Agent", USER_AGENT)
            connection.setRequestProperty("Accept", "application/json")
            if (key != null) {
                connection.setRequestProperty("X-Key", key)
            }
            if (body == null) {
                connection.connect()
            } else {
                val bytes = body.toString().toByteArray(Charsets.UTF_8)
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                // Fixed-length mode sets Content-Length to the encoded byte count, not the
                // character count, and streams the body without buffering.
                connection.setFixedLengthStreamingMode(bytes.size)
                connection.outputStream.use { stream -> stream.write(bytes) }
            }
            // onSend fires after the body is written and before the response status is awaited.
            onSend?.invoke()
            val responseCode = connection.responseCode
            // Statuses of 400 and above read errorStream, which can be null; a null stream yields
            // empty text.
            val stream = if (responseCode >= 400) connection.errorStream else connection.inputStream
            val text = stream?.use { input ->
                val buffer = ByteArrayOutputStream(maxOf(DEFAULT_BUFFER_SIZE, input.available()))
                val data = ByteArray(DEFAULT_BUFFER_SIZE)
                while (true) {
                    val count = input.read(data)
                    if (count < 0) break
                    buffer.write(data, 0, count)
                }
                String(buffer.toByteArray(), Charsets.UTF_8)
            }.orEmpty()
            // An empty or non-JSON body becomes an empty JSONObject, leaving callers only the
            // status code.
            val json = try {
                JSONObject(text)
            } catch (e: Exception) {
                JSONObject()
            }
            responseRead = true
            ApiResponse(responseCode, json, connection.date)
        } catch (error: Throwable) {
            // The transform is cleared on the failure path too, before the error is rethrown.
            connectionListener?.transform(null)
            // Once the body has been read the connection is left open.
            if (!responseRead) {
                connection.disconnect()
            }
            throw error
        }
        connectionListener?.transform(null)
        return response
    }

    /**
     * The 2 bit drops the body and so forces a GET, the 4 bit drops the key and the 16 bit drops
     * the callback; e.g. mask 6 sends a GET without X-Key. onSend is always null here.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun requestWithOptions(url: String, body: JSONObject?, key: String?, callback: ResponseCallback?, mask: Int): ApiResponse {
        return request(
            url,
            if (mask and 2 != 0) null else body,
            if (mask and 4 != 0) null else key,
            20_000,
            if (mask and 16 != 0) null else callback,
            null
        )
    }
}
