/*
 * Decides whether a failure is retried by passing each throwable to restfulRetryOn.
 */
package ai.grazie.indexing.server.client

import ai.grazie.client.common.retry.restfulRetryOn

internal object BackoffRetryPredicate : (Throwable) -> Boolean {
    override fun invoke(throwable: Throwable): Boolean = restfulRetryOn(throwable)
}
