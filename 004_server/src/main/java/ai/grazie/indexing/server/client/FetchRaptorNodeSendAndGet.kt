/*
 * Serializes a raptor node fetch request to JSON and sends it through the client's httpClient to
 * the URL built for the given API. That API's timeout is applied to the options, and the raw
 * response is returned.
 */
package ai.grazie.indexing.server.client

import ai.grazie.client.common.cloud.SuspendableCloudClient
import ai.grazie.client.common.cloud.withTimeout
import ai.grazie.client.common.model.RequestOptions
import ai.grazie.indexing.server.api.IndexingAPI
import ai.grazie.model.cloud.API
import ai.grazie.utils.json.JSON

internal class FetchRaptorNodeSendAndGet(
    private val api: API,
    private val json: JSON,
    private val content: IndexingAPI.Raptor.FetchRaptorNode.Request,
    private val options: RequestOptions,
) {
    suspend fun SuspendableCloudClient.invoke() = httpClient.send(url(api), json.bytes(IndexingAPI.Raptor.FetchRaptorNode.Request.serializer(), content), options.withTimeout(api))
}
