/*
 * Sends a missing-dependencies request body to the endpoint URL for the given API and returns the
 * raw HTTPResponse without parsing it. The options passed in are extended with that API's timeout
 * before sending.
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
 * The Request serializer is cast to accept Any, so content must really be a
 * MissingDependencies.Request. Any other type still compiles, but json.bytes fails at runtime when
 * it serializes it.
 */
@Suppress("UNCHECKED_CAST")
internal suspend fun SuspendableCloudClient.sendAndGetMissingDependencies(
    api: API,
    json: JSON,
    content: Any,
    requestOptions: RequestOptions
): HTTPResponse =
    httpClient.send(
        url = url(api),
        content = json.bytes(
            serializer = SearchAPI.Dependency.MissingDependencies.Request.serializer() as SerializationStrategy<Any>,
            value = content
        ),
        options = requestOptions.withTimeout(api)
    )
