// Stand-in for the outside library ai.grazie.client.common.logging (call logging), written from this tree's callers.
package ai.grazie.client.common.logging

import ai.grazie.client.common.cloud.SuspendableCloudClient
import ai.grazie.utils.mpp.LoggerFactory
import ai.grazie.utils.mpp.create

private val logger = LoggerFactory.create(SuspendableCloudClient::class)

/** Runs [block] on this client and logs (at debug) how long it took and whether it failed, under [tag]. */
suspend fun <T> SuspendableCloudClient.withAnnotationsLog(tag: Any? = null, block: suspend SuspendableCloudClient.() -> T): T {
    val start = System.currentTimeMillis()
    val name = (tag ?: this)::class.simpleName
    try {
        return block().also { logger.debug { "$name: done in ${System.currentTimeMillis() - start} ms" } }
    } catch (e: Exception) {
        logger.debug { "$name: failed after ${System.currentTimeMillis() - start} ms: $e" }
        throw e
    }
}
