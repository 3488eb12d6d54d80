/*
 * Serializes an index job initialization request and posts it through the given cloud client,
 * returning the raw HTTP response unparsed.
 */
package ai.grazie.indexing.server.client

import ai.grazie.client.common.cloud.SuspendableCloudClient
import ai.grazie.client.common.cloud.withTimeout
import ai.grazie.client.common.model.HTTPResponse
import ai.grazie.client.common.model.RequestOptions
import ai.grazie.indexing.server.api.IndexJobAPI
import ai.grazie.model.cloud.API
import ai.grazie.utils.json.JSON
import kotlinx.serialization.SerializationStrategy

internal class InitializeIndexJobSend(
    private val api: API,
    private val json: JSON,
    private val content: Any,
    private val options: RequestOptions
) {
    suspend operator fun invoke(cloud: SuspendableCloudClient): HTTPResponse {
        @Suppress("UNCHECKED_CAST")
        val body = json.bytes(IndexJobAPI.InitializeIndexJob.Request.serializer() as SerializationStrategy<Any>, content)
        return cloud.httpClient.send(cloud.url(api), body, options.withTimeout(api))
    }

}
