// Stand-in for the outside library ai.grazie.client.common.model (HTTP request/response values), written from this tree's callers.
package ai.grazie.client.common.model

import ai.grazie.utils.mpp.time.Duration

/** Extra request headers and a request timeout (null: the client's own). */
data class RequestOptions(val headers: Map<String, String> = emptyMap(), val timeout: Duration? = null)

/** A response of any status; header names are matched case-insensitively. */
class HTTPResponse(val status: Int, val content: String?, val headers: Map<String, List<String>>)

/** A multipart/form-data body. */
class Multipart(val parts: List<Part>) {
    class Part(val name: String, val content: ByteArray, val fileName: String? = null)
}
