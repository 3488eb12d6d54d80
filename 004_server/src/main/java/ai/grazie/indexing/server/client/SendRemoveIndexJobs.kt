/*
 * Sends a request to remove index jobs by turning the content into bytes and posting them to the
 * endpoint that url(api) yields.
 */
package ai.grazie.indexing.server.client

import ai.grazie.client.common.cloud.SuspendableCloudClient
import ai.grazie.client.common.cloud.withTimeout
import ai.grazie.client.common.model.RequestOptions
import ai.grazie.indexing.server.api.IndexJobAPI
import ai.grazie.model.cloud.API
import ai.grazie.utils.json.JSON
import kotlinx.serialization.SerializationStrategy

/**
 * Uses the RemoveIndexJob.Request serializer, so content must be of that type; the request options
 * get an API-specific timeout from withTimeout before sending.
 */
public suspend fun SuspendableCloudClient.sendRemoveIndexJobs(api: API, json: JSON, content: Any, options: RequestOptions) = httpClient.send(url(api), json.bytes(IndexJobAPI.RemoveIndexJob.Request.serializer() as SerializationStrategy<Any>, content), options.withTimeout(api))
