/*
 * Encodes a snapshot-index-metrics request as JSON bytes and sends them to the URL that url(api)
 * builds from the given API.
 */
package ai.grazie.indexing.server.client

import ai.grazie.client.common.cloud.SuspendableCloudClient
import ai.grazie.client.common.cloud.withTimeout
import ai.grazie.client.common.model.HTTPResponse
import ai.grazie.client.common.model.RequestOptions
import ai.grazie.indexing.server.api.IndexingAPI
import ai.grazie.model.cloud.API
import ai.grazie.utils.json.JSON
import kotlinx.serialization.SerializationStrategy

/**
 * The serializer is cast to accept Any, so the compiler places no type constraint on content; a
 * wrong type fails only when json.bytes encodes it.
 */
public suspend fun SuspendableCloudClient.sendSnapshotMetrics(api: API, json: JSON, content: Any, options: RequestOptions): HTTPResponse {
  // content is expected to be a SnapshotIndexMetrics request
  @Suppress("UNCHECKED_CAST")
  val body = json.bytes(IndexingAPI.Internal.SnapshotIndexMetrics.Request.serializer() as SerializationStrategy<Any>, content)
  // Options pass through withTimeout(api) before the request is sent.
  return httpClient.send(url(api), body, options.withTimeout(api))
}
