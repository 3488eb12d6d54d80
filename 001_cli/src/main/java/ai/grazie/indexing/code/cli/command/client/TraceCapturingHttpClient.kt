/*
 * Wraps another HTTP client so that plain request-response calls report their trace header to a
 * callback. Streaming calls are forwarded without reporting, and the wrapper keeps no state of its
 * own.
 */
package ai.grazie.indexing.code.cli.command.client

import ai.grazie.client.common.SuspendableHTTPClient
import ai.grazie.client.common.WithCloudAuth
import ai.grazie.client.common.model.HTTPResponse
import ai.grazie.client.common.model.Multipart
import ai.grazie.client.common.model.RequestOptions
import ai.grazie.model.cloud.AuthVersion
import ai.grazie.model.cloud.sse.ServerSentEvent
import kotlinx.coroutines.flow.Flow

/**
 * Decorator over [SuspendableHTTPClient]/[WithCloudAuth] that invokes [onTrace] with the `Grazie-Trace-Id` of
 * every response returned by the delegate. Requests that throw don't give a trace id.
 */
internal class TraceCapturingHttpClient(
    private val delegate: SuspendableHTTPClient,
    private val onTrace: (traceId: String?) -> Unit,
) : SuspendableHTTPClient, WithCloudAuth {

    /**
     * Read once at construction: the delegate's auth version if it also implements WithCloudAuth,
     * otherwise None.
     */
    override val authVersion: AuthVersion = (delegate as? WithCloudAuth)?.authVersion ?: AuthVersion.None

    /**
     * Passes the first value of the trace header to onTrace, or null if the header is missing or
     * has no values. It then returns the same response, and any exception from onTrace reaches the
     * caller instead.
     */
    private fun capture(response: HTTPResponse): HTTPResponse {
        onTrace(response.headers["Grazie-Trace-Id"]?.firstOrNull())
        return response
    }

    /**
     * Each send and get overload routes the delegate's result through capture, so every completed
     * response triggers exactly one callback.
     */
    override suspend fun send(url: String, options: RequestOptions) =
        capture(delegate.send(url, options))

    override suspend fun send(url: String, content: ByteArray, options: RequestOptions) =
        capture(delegate.send(url, content, options))

    override suspend fun send(url: String, content: Multipart, options: RequestOptions) =
        capture(delegate.send(url, content, options))

    override suspend fun get(url: String, options: RequestOptions) =
        capture(delegate.get(url, options))

    /**
     * Streaming calls bypass capture, so onTrace never runs for them.
     */
    override suspend fun receiveContinuousSSE(url: String, content: String, options: RequestOptions, reconnect: Boolean): Flow<ServerSentEvent> =
        delegate.receiveContinuousSSE(url, content, options, reconnect)

    override suspend fun receiveContinuousSSE(url: String, content: ByteArray, options: RequestOptions, reconnect: Boolean): Flow<ServerSentEvent> =
        delegate.receiveContinuousSSE(url, content, options, reconnect)

    /**
     * Forwarded unchanged, like the SSE overloads.
     */
    override suspend fun receiveLineStream(url: String, content: String, options: RequestOptions, isLastLine: (String) -> Boolean): Flow<String> =
        delegate.receiveLineStream(url, content, options, isLastLine)
}
