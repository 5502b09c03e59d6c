/*
 * Lists cameras, searches events, and puts or deletes persons over HTTP. Each call goes through
 * send, which builds a JSON request under the base URL with a 30 second timeout and returns the
 * body as text. One shared Jackson mapper converts between the snake_case JSON fields and the
 * camelCase properties of the data classes.
 */
package z9.drivers.video.z9

import java.io.IOException
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.PropertyNamingStrategies

/**
 * Client of the Z9 Video VMS REST API. Every request carries the API key; any non-2xx answer or
 * unreadable body is an IOException.
 */
class Z9VideoApiClient(private val baseUrl: String, private val apiKey: String) {

    /**
     * All properties default to null, which gives the no-arg constructor Jackson needs; a field
     * the VMS omits stays null.
     */
    data class VmsCamera(var cameraId: String? = null, var name: String? = null, var state: String? = null, var stateReason: String? = null)

    data class VmsEvent(
        var eventId: String? = null,
        var cameraId: String? = null,
        var type: String? = null,
        /** RFC 3339 UTC, to the second. */
        var createdAt: String? = null,
        var metadata: Map<String, Any?>? = null
    )

    data class EventSearchResult(var events: List<VmsEvent>? = null)

    /**
     * Connecting may take up to 10 seconds; the whole request is limited separately in send.
     */
    private val http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build()

    /**
     * The anonymous TypeReference keeps the element type, so the list holds VmsCamera objects
     * rather than maps.
     */
    fun getCameras(): List<VmsCamera> =
        mapper.readValue(send("GET", "/api/v1/cameras", null), object : TypeReference<List<VmsCamera>>() {})

    /** With since, the oldest events created after it; without, the newest. */
    fun searchEvents(since: String?, cameraId: String?, limit: Int): EventSearchResult {
        // limit is always sent; since and camera_id are added only when given, URL-encoded: limit
        // 50 and camera "a b" give "limit=50&camera_id=a+b".
        var query = "limit=$limit"
        if (since != null) query += "&since=" + URLEncoder.encode(since, Charsets.UTF_8)
        if (cameraId != null) query += "&camera_id=" + URLEncoder.encode(cameraId, Charsets.UTF_8)
        return mapper.readValue(send("GET", "/api/v1/events?$query", null), EventSearchResult::class.java)
    }

    fun pushPerson(personId: String, name: String?, photo: ByteArray, contentType: String) {
        // Jackson writes the photo bytes as a base64 string and a null name as JSON null; these
        // map keys are sent as written.
        send("PUT", "/api/v1/persons/$personId", mapOf("name" to name, "content_type" to contentType, "photo" to photo))
    }

    fun deletePerson(personId: String) {
        send("DELETE", "/api/v1/persons/$personId", null)
    }

    private fun send(method: String, path: String, body: Any?): String {
        val request = HttpRequest.newBuilder(URI.create(baseUrl + path))
            .timeout(Duration.ofSeconds(30))
            .header("X-API-Key", apiKey)
            .header("Content-Type", "application/json")
            .method(method, if (body == null) HttpRequest.BodyPublishers.noBody()
                else HttpRequest.BodyPublishers.ofByteArray(mapper.writeValueAsBytes(body)))
            .build()
        // The call blocks until the answer arrives or a timeout throws.
        val response = http.send(request, HttpResponse.BodyHandlers.ofString())
        if (response.statusCode() !in 200..299) throw IOException("$method $path: HTTP ${response.statusCode()}")
        return response.body()
    }

    companion object {
        /**
         * Built once and shared by every client instance.
         */
        private val mapper = ObjectMapper()
            .setPropertyNamingStrategy(PropertyNamingStrategies.SNAKE_CASE)
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
    }
}
