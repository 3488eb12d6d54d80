// Stand-in for the outside library ai.grazie.model.cloud.exceptions (HTTP error statuses), written from this tree's callers.
package ai.grazie.model.cloud.exceptions

import ai.grazie.utils.mpp.time.Duration

/** A response with an error [status]; [description] is the response body, if any. */
open class HTTPStatusException(val status: Int, val description: String?) :
    Exception("HTTP $status" + (description?.let { ": $it" } ?: "")) {

    class Unauthorized(description: String?) : HTTPStatusException(401, description)
    class NotFound(description: String?) : HTTPStatusException(404, description)
    class TooManyRequests(description: String?, val retryAfter: Duration?) : HTTPStatusException(429, description)

    companion object {
        /** The subclass that matches [status], or the base class for any other status. */
        fun of(status: Int, description: String?, retryAfter: Duration? = null): HTTPStatusException = when (status) {
            401 -> Unauthorized(description)
            404 -> NotFound(description)
            429 -> TooManyRequests(description, retryAfter)
            else -> HTTPStatusException(status, description)
        }
    }
}
