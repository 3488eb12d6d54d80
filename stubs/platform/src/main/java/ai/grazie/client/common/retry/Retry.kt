// Stand-in for the outside library ai.grazie.client.common.retry (retry with back-off), written from this tree's callers.
package ai.grazie.client.common.retry

import ai.grazie.model.cloud.exceptions.HTTPStatusException
import ai.grazie.utils.mpp.time.Duration
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import java.io.IOException
import kotlin.random.Random

/** How long to wait after failed attempt number [attempt] (1-based) before the next one. */
interface ClientRetryStrategy {
    fun getDelay(attempt: Int, exception: Throwable): Duration

    companion object {
        /** [initialDelay] doubled after each failed attempt, plus up to [jitter] at random, at most [maxDelay]. */
        fun exponential(initialDelay: Duration, jitter: Duration = Duration.ZERO, maxDelay: Duration = Duration.seconds(60)) =
            object : ClientRetryStrategy {
                override fun getDelay(attempt: Int, exception: Throwable): Duration {
                    val base = initialDelay.millis shl (attempt - 1).coerceIn(0, 30)
                    val random = if (jitter.millis > 0) Random.nextLong(jitter.millis + 1) else 0
                    return Duration.millis((base + random).coerceAtMost(maxDelay.millis))
                }
            }
    }
}

/**
 * Runs [block] up to [maxAttempts] times: after a failure for which [retryOn] holds it waits as
 * [strategy] says and tries again; other failures, and the last one, are thrown. Cancellation is never retried.
 */
suspend fun <T> withHttpBackoff(
    maxAttempts: Int,
    retryOn: (Throwable) -> Boolean,
    strategy: ClientRetryStrategy,
    block: suspend () -> T,
): T {
    var attempt = 1
    while (true) {
        try {
            return block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (attempt >= maxAttempts || !retryOn(e)) throw e
            delay(strategy.getDelay(attempt, e).millis)
            attempt++
        }
    }
}

/** Worth retrying on a REST call: input/output failures (timeouts included), 429 and 5xx statuses. */
fun Throwable.restfulRetryOn(): Boolean =
    this is IOException || this is HTTPStatusException && (status == 429 || status >= 500)

@JvmName("restfulRetryOnThrowable")
fun restfulRetryOn(throwable: Throwable): Boolean = throwable.restfulRetryOn()
