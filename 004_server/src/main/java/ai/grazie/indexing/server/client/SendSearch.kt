/*
 * Serializes a search request to JSON bytes and sends it through the client's HTTP client to the
 * URL derived from api.
 */
package ai.grazie.indexing.server.client

import ai.grazie.client.common.cloud.SuspendableCloudClient
import ai.grazie.client.common.cloud.withTimeout
import ai.grazie.client.common.model.HTTPResponse
import ai.grazie.client.common.model.RequestOptions
import ai.grazie.indexing.server.api.SearchAPI
import ai.grazie.model.cloud.API
import ai.grazie.utils.json.JSON
import kotlinx.serialization.SerializationStrategy

/**
 * The unchecked serializer cast means content of the wrong type compiles without error and fails
 * only when json.bytes encodes it.
 */
public suspend fun SuspendableCloudClient.sendSearch(
  api: API,
  json: JSON,
  content: Any,
  options: RequestOptions,
): HTTPResponse {
  // content is expected to be a Search request
  @Suppress("UNCHECKED_CAST")
  val body = json.bytes(SearchAPI.Search.Request.serializer() as SerializationStrategy<Any>, content)
  // Both the target URL and the timeout on options come from api.
  return httpClient.send(url(api), body, options.withTimeout(api))
}
