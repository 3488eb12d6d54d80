/*
 * Encodes an internal snapshot-removal request as JSON bytes and sends it with the client's HTTP
 * client to the URL derived from the API.
 */
package ai.grazie.indexing.server.client

import ai.grazie.client.common.cloud.SuspendableCloudClient
import ai.grazie.client.common.cloud.withTimeout
import ai.grazie.client.common.model.RequestOptions
import ai.grazie.indexing.server.api.IndexingAPI
import ai.grazie.model.cloud.API
import ai.grazie.utils.json.JSON
import kotlinx.serialization.SerializationStrategy

/**
 * The unchecked cast means any content that is not an IndexingAPI.Internal.RemoveSnapshot.Request
 * fails only during encoding; whatever httpClient.send returns is the function's result.
 */
public suspend fun SuspendableCloudClient.sendRemoveSnapshot(api: API, json: JSON, content: Any, options: RequestOptions) = httpClient.send(url(api), json.bytes(IndexingAPI.Internal.RemoveSnapshot.Request.serializer() as SerializationStrategy<Any>, content), options.withTimeout(api))
