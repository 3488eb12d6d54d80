/*
 * Encodes a complete-index-job request as JSON and sends it to the client's URL for the given API.
 * The supplied options are extended with that API's timeout, and the response comes back unparsed.
 */
package ai.grazie.indexing.server.client

import ai.grazie.client.common.cloud.SuspendableCloudClient
import ai.grazie.client.common.cloud.withTimeout
import ai.grazie.client.common.model.RequestOptions
import ai.grazie.indexing.server.api.IndexJobAPI
import ai.grazie.model.cloud.API
import ai.grazie.utils.json.JSON

internal class CompleteIndexJobSendAndGet(
    private val api: API,
    private val json: JSON,
    private val content: IndexJobAPI.CompleteIndexJob.Request,
    private val options: RequestOptions,
) {
    suspend fun SuspendableCloudClient.invoke() = httpClient.send(url(api), json.bytes(IndexJobAPI.CompleteIndexJob.Request.serializer(), content), options.withTimeout(api))
}
