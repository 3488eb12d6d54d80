/*
 * Encodes a schedule-index-job request as JSON bytes and posts them to the URL that url(api)
 * builds from the given API.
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

/**
 * Because the serializer is cast to accept Any, content is not type-checked at compile time;
 * passing any other type fails only during encoding.
 */
public suspend fun SuspendableCloudClient.sendScheduleIndexJob(api: API, json: JSON, content: Any, options: RequestOptions): HTTPResponse {
  // content is expected to be a ScheduleIndexJob request
  @Suppress("UNCHECKED_CAST")
  val body = json.bytes(IndexJobAPI.ScheduleIndexJob.Request.serializer() as SerializationStrategy<Any>, content)
  // Options go through withTimeout(api) before the send.
  return httpClient.send(url(api), body, options.withTimeout(api))
}
