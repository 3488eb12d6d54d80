// Stand-in for the outside library ai.grazie.client.ktor (HTTP client on Ktor), written from this tree's callers.
package ai.grazie.client.ktor

import ai.grazie.client.common.SuspendableHTTPClient
import ai.grazie.client.common.model.HTTPResponse
import ai.grazie.client.common.model.Multipart
import ai.grazie.client.common.model.RequestOptions
import ai.grazie.model.cloud.exceptions.HTTPStatusException
import ai.grazie.model.cloud.sse.ServerSentEvent
import ai.grazie.utils.mpp.time.Duration
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.timeout
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.request.header
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsChannel
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.content.ByteArrayContent
import io.ktor.http.content.OutgoingContent
import io.ktor.http.content.TextContent
import io.ktor.utils.io.readUTF8Line
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import java.util.TreeMap

/** Sends requests through the Ktor CIO engine; bodies are JSON, [timeout] bounds each request (null: none). */
class GrazieKtorHTTPClient(timeout: Duration? = null) : SuspendableHTTPClient {
    object Client {
        val withOneMinuteTimeout = GrazieKtorHTTPClient(Duration.seconds(60))
    }

    private val ktor = HttpClient(CIO) {
        install(HttpTimeout) { requestTimeoutMillis = timeout?.millis }
    }

    private fun request(method: HttpMethod, url: String, options: RequestOptions, body: OutgoingContent?) = HttpRequestBuilder().apply {
        this.method = method
        url(url)
        options.headers.forEach { (name, value) -> header(name, value) }
        options.timeout?.let { timeout { requestTimeoutMillis = it.millis } }
        body?.let { setBody(it) }
    }

    private suspend fun call(method: HttpMethod, url: String, options: RequestOptions, body: OutgoingContent? = null): HTTPResponse {
        val response = ktor.request(request(method, url, options, body))
        val headers = response.headers.entries().associateTo(TreeMap(String.CASE_INSENSITIVE_ORDER)) { it.key to it.value }
        return HTTPResponse(response.status.value, response.bodyAsText(), headers)
    }

    override suspend fun send(url: String, options: RequestOptions) = call(HttpMethod.Post, url, options)

    override suspend fun send(url: String, content: ByteArray, options: RequestOptions) =
        call(HttpMethod.Post, url, options, ByteArrayContent(content, ContentType.Application.Json))

    override suspend fun send(url: String, content: Multipart, options: RequestOptions) =
        call(HttpMethod.Post, url, options, MultiPartFormDataContent(formData {
            content.parts.forEach { part ->
                append(part.name, part.content, Headers.build { part.fileName?.let { append(HttpHeaders.ContentDisposition, "filename=\"$it\"") } })
            }
        }))

    override suspend fun get(url: String, options: RequestOptions) = call(HttpMethod.Get, url, options)

    override suspend fun receiveLineStream(url: String, content: String, options: RequestOptions, isLastLine: (String) -> Boolean): Flow<String> = flow {
        ktor.prepareRequest(request(HttpMethod.Post, url, options, TextContent(content, ContentType.Application.Json))).execute { response ->
            if (response.status.value >= 400) throw HTTPStatusException.of(response.status.value, response.bodyAsText())
            val channel = response.bodyAsChannel()
            while (true) {
                val line = channel.readUTF8Line() ?: break
                emit(line)
                if (isLastLine(line)) break
            }
        }
    }

    /** Reads a text/event-stream; with [reconnect] it opens the stream again each time it ends. */
    override suspend fun receiveContinuousSSE(url: String, content: String, options: RequestOptions, reconnect: Boolean): Flow<ServerSentEvent> = flow {
        do {
            val data = mutableListOf<String>()
            var event: String? = null
            var id: String? = null
            receiveLineStream(url, content, options.copy(headers = options.headers + ("Accept" to "text/event-stream"))) { false }.collect { line ->
                if (line.isEmpty()) {
                    if (data.isNotEmpty() || event != null) emit(ServerSentEvent(data.joinToString("\n").takeIf { data.isNotEmpty() }, event, id))
                    data.clear()
                    event = null
                } else if (!line.startsWith(":")) {
                    val value = line.substringAfter(':', "").removePrefix(" ")
                    when (line.substringBefore(':')) {
                        "data" -> data += value
                        "event" -> event = value
                        "id" -> id = value
                    }
                }
            }
        } while (reconnect)
    }

    override suspend fun receiveContinuousSSE(url: String, content: ByteArray, options: RequestOptions, reconnect: Boolean) =
        receiveContinuousSSE(url, content.decodeToString(), options, reconnect)
}
