/*
 * Posts an internal request that resets an index descriptor, serialized from the content and sent
 * to the API's URL.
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
 * Content must be an IndexingAPI.Internal.ResetIndexDescriptor.Request to match the cast
 * serializer; options are adjusted by withTimeout(api) so the call uses the timeout tied to this
 * API.
 */
public suspend fun SuspendableCloudClient.sendResetIndexDescriptor(api: API, json: JSON, content: Any, options: RequestOptions) = httpClient.send(url(api), json.bytes(IndexingAPI.Internal.ResetIndexDescriptor.Request.serializer() as SerializationStrategy<Any>, content), options.withTimeout(api))
