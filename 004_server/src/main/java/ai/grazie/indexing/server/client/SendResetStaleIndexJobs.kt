/*
 * Triggers a reset of stale index jobs with a request that carries no payload fields, sent to the
 * API's URL.
 */
package ai.grazie.indexing.server.client

import ai.grazie.client.common.cloud.SuspendableCloudClient
import ai.grazie.client.common.cloud.withTimeout
import ai.grazie.client.common.model.RequestOptions
import ai.grazie.model.cloud.API
import ai.grazie.utils.json.JSON
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.builtins.serializer

/**
 * The body is encoded with Unit's serializer, so content must be Unit; the unchecked cast to Any
 * otherwise causes a failure during encoding.
 */
public suspend fun SuspendableCloudClient.sendResetStaleIndexJobs(api: API, json: JSON, content: Any, options: RequestOptions) = httpClient.send(url(api), json.bytes(Unit.serializer() as SerializationStrategy<Any>, content), options.withTimeout(api))
