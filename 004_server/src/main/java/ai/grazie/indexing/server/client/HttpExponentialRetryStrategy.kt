/*
 * Wraps another retry strategy, using a TooManyRequests retry-after delay when the exception
 * carries one, retrying immediately while attempt is below 2, and otherwise asking the wrapped
 * strategy.
 */
package ai.grazie.indexing.server.client

import ai.grazie.client.common.retry.ClientRetryStrategy
import ai.grazie.model.cloud.exceptions.HTTPStatusException
import ai.grazie.utils.mpp.time.Duration

internal class HttpExponentialRetryStrategy(private val strategy: ClientRetryStrategy) : ClientRetryStrategy {
    override fun getDelay(attempt: Int, exception: Throwable): Duration {
        // A server-provided retry-after delay takes precedence
        if (exception is HTTPStatusException.TooManyRequests) exception.retryAfter?.let { return it }
        // Any attempt below 2, including 0 and 1, gets no delay, even on TooManyRequests without
        // retry-after.
        if (attempt < 2) return Duration.ZERO

        // The attempt number is passed through unchanged, so the wrapped strategy only ever sees
        // values of 2 or more.
        return strategy.getDelay(attempt, exception)
    }
}
