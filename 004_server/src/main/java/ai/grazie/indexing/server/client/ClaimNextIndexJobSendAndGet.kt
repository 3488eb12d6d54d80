/*
 * Encodes a claim-next-index-job request as JSON and posts it to the client's URL for the given
 * API. The options get that API's timeout added, and the raw response returns unparsed.
 */
package ai.grazie.indexing.server.client

import ai.grazie.client.common.cloud.SuspendableCloudClient
import ai.grazie.client.common.cloud.withTimeout
import ai.grazie.client.common.model.RequestOptions
import ai.grazie.indexing.server.api.IndexJobAPI
import ai.grazie.model.cloud.API
import ai.grazie.utils.json.JSON

internal class ClaimNextIndexJobSendAndGet(
    private val api: API,
    private val json: JSON,
    private val content: IndexJobAPI.ClaimNextIndexJob.Request,
    private val options: RequestOptions,
) {
    suspend fun SuspendableCloudClient.invoke() = httpClient.send(url(api), json.bytes(IndexJobAPI.ClaimNextIndexJob.Request.serializer(), content), options.withTimeout(api))
}
