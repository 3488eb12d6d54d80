// Stand-in for the outside library ai.grazie.client.common.cloud (client for typed API descriptors), written from this tree's callers.
package ai.grazie.client.common.cloud

import ai.grazie.client.common.SuspendableHTTPClient
import ai.grazie.client.common.model.HTTPResponse
import ai.grazie.client.common.model.RequestOptions
import ai.grazie.model.cloud.API
import ai.grazie.model.cloud.AuthType
import ai.grazie.model.cloud.TypedApi
import ai.grazie.model.cloud.exceptions.HTTPStatusException
import ai.grazie.utils.json.JSON
import ai.grazie.utils.mpp.time.Duration
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.serializer

/**
 * Calls the endpoints of typed API descriptors on [serverUrl]: request bodies are encoded with the
 * descriptor's request type, and a response with an error status is thrown as [HTTPStatusException].
 */
open class SuspendableCloudClient(
    val serverUrl: String,
    val authType: AuthType?,
    val httpClient: SuspendableHTTPClient,
    val json: JSON,
) {
    fun url(api: API): String = serverUrl.trimEnd('/') + api.path

    suspend fun get(api: API, options: RequestOptions = RequestOptions()): HTTPResponse =
        checked(httpClient.get(url(api), options.withTimeout(api)))

    suspend fun <Req : Any> sendAndGet(api: TypedApi<Req, *>, content: Req, options: RequestOptions = RequestOptions()): HTTPResponse {
        @Suppress("UNCHECKED_CAST")
        val body = json.bytes(serializer(api.requestType.type) as SerializationStrategy<Req>, content)
        return checked(httpClient.send(url(api), body, options.withTimeout(api)))
    }

    private fun checked(response: HTTPResponse): HTTPResponse {
        if (response.status < 400) return response
        val retryAfter = response.headers["Retry-After"]?.firstOrNull()?.toLongOrNull()?.let { Duration.seconds(it) }
        throw HTTPStatusException.of(response.status, response.content?.takeIf { it.isNotBlank() }, retryAfter)
    }
}

/** These options with the endpoint's own timeout, when it has one. */
fun RequestOptions.withTimeout(api: API): RequestOptions = api.timeout?.let { copy(timeout = it) } ?: this
