/*
 * Encodes a keep-alive request for an index job as JSON and sends it over the client's HTTP client
 * to the URL that the given API resolves to.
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
 * The serializer is cast unchecked to accept Any, so content must really be a
 * KeepAliveIndexJob.Request or encoding fails; the timeout comes from options via
 * withTimeout(api).
 */
public suspend fun SuspendableCloudClient.sendKeepAliveIndexJob(api: API, json: JSON, content: Any, options: RequestOptions) = httpClient.send(url(api), json.bytes(IndexJobAPI.KeepAliveIndexJob.Request.serializer() as SerializationStrategy<Any>, content), options.withTimeout(api))
