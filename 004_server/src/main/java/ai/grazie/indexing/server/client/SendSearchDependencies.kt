/*
 * Serializes a search-dependencies request to JSON bytes and posts them through the client's HTTP
 * client to the URL derived from api.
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
 * Because the serializer is cast to accept Any, nothing checks the type of content when the code
 * compiles; a mismatch fails only during encoding.
 */
public suspend fun SuspendableCloudClient.sendSearchDependencies(api: API, json: JSON, content: Any, options: RequestOptions): HTTPResponse {
  // content is expected to be a SearchDependencies request
  @Suppress("UNCHECKED_CAST")
  val body = json.bytes(SearchAPI.SearchDependencies.Request.serializer() as SerializationStrategy<Any>, content)
  // The api value determines both the target URL and the timeout applied to options.
  return httpClient.send(url(api), body, options.withTimeout(api))
}
