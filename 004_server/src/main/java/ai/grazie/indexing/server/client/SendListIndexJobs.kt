/*
 * Serializes a request to list index jobs and posts it through the cloud client's HTTP client to
 * the API's URL.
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
 * Content must be an IndexJobAPI.ListIndexJobs.Request, because the unchecked cast moves type
 * checking to serialization time; the send result is returned unchanged.
 */
public suspend fun SuspendableCloudClient.sendListIndexJobs(api: API, json: JSON, content: Any, options: RequestOptions) = httpClient.send(url(api), json.bytes(IndexJobAPI.ListIndexJobs.Request.serializer() as SerializationStrategy<Any>, content), options.withTimeout(api))
