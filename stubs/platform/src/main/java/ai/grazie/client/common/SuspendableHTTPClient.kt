// Stand-in for the outside library ai.grazie.client.common (suspending HTTP client), written from this tree's callers.
package ai.grazie.client.common

import ai.grazie.client.common.model.HTTPResponse
import ai.grazie.client.common.model.Multipart
import ai.grazie.client.common.model.RequestOptions
import ai.grazie.model.auth.v5.AuthData
import ai.grazie.model.cloud.AuthVersion
import ai.grazie.model.cloud.sse.ServerSentEvent
import kotlinx.coroutines.flow.Flow

/** Sends HTTP requests; `send` posts, `get` gets. Responses of every status are returned, not thrown. */
interface SuspendableHTTPClient {
    suspend fun send(url: String, options: RequestOptions): HTTPResponse
    suspend fun send(url: String, content: ByteArray, options: RequestOptions): HTTPResponse
    suspend fun send(url: String, content: Multipart, options: RequestOptions): HTTPResponse
    suspend fun get(url: String, options: RequestOptions): HTTPResponse
    suspend fun receiveContinuousSSE(url: String, content: String, options: RequestOptions, reconnect: Boolean): Flow<ServerSentEvent>
    suspend fun receiveContinuousSSE(url: String, content: ByteArray, options: RequestOptions, reconnect: Boolean): Flow<ServerSentEvent>
    suspend fun receiveLineStream(url: String, content: String, options: RequestOptions, isLastLine: (String) -> Boolean): Flow<String>

    /** Sends every request of [client] with the credentials of [authData] as headers. */
    class WithV5(private val client: SuspendableHTTPClient, private val authData: AuthData) : SuspendableHTTPClient, WithCloudAuth {
        override val authVersion: AuthVersion = AuthVersion.V5

        private val authHeaders: Map<String, String> = buildMap {
            authData.serviceTokenWithCustomerId?.takeIf { it.isNotEmpty() }?.let { put(SERVICE_TOKEN_HEADER, it) }
            authData.grazieAuthJWTToken?.takeIf { it.isNotEmpty() }?.let { put(JWT_HEADER, it) }
            put(AGENT_HEADER, "${authData.grazieAgent.name}/${authData.grazieAgent.version}")
        }

        private fun RequestOptions.auth() = copy(headers = headers + authHeaders)

        override suspend fun send(url: String, options: RequestOptions) = client.send(url, options.auth())
        override suspend fun send(url: String, content: ByteArray, options: RequestOptions) = client.send(url, content, options.auth())
        override suspend fun send(url: String, content: Multipart, options: RequestOptions) = client.send(url, content, options.auth())
        override suspend fun get(url: String, options: RequestOptions) = client.get(url, options.auth())
        override suspend fun receiveContinuousSSE(url: String, content: String, options: RequestOptions, reconnect: Boolean) =
            client.receiveContinuousSSE(url, content, options.auth(), reconnect)
        override suspend fun receiveContinuousSSE(url: String, content: ByteArray, options: RequestOptions, reconnect: Boolean) =
            client.receiveContinuousSSE(url, content, options.auth(), reconnect)
        override suspend fun receiveLineStream(url: String, content: String, options: RequestOptions, isLastLine: (String) -> Boolean) =
            client.receiveLineStream(url, content, options.auth(), isLastLine)

        companion object {
            const val SERVICE_TOKEN_HEADER = "Grazie-Service-Token"
            const val JWT_HEADER = "Grazie-Auth-JWT"
            const val AGENT_HEADER = "Grazie-Agent"
        }
    }
}

/** A client that authenticates its requests, and with which scheme. */
interface WithCloudAuth {
    val authVersion: AuthVersion
}
