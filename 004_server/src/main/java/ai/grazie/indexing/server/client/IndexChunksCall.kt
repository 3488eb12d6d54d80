/*
 * Posts one batch of items for a single cluster of a snapshot to the indexing server and returns
 * the stored-index summary from its reply. invoke builds the request, sends it as JSON with the
 * endpoint's timeout, then parses the body.
 */
package ai.grazie.indexing.server.client

import ai.grazie.client.common.cloud.withTimeout
import ai.grazie.client.common.logging.withAnnotationsLog
import ai.grazie.client.common.model.HTTPResponse
import ai.grazie.client.common.model.RequestOptions
import ai.grazie.code.indexing.model.IndexDescriptor
import ai.grazie.code.indexing.model.IndexEnvironment
import ai.grazie.code.indexing.model.index.ItemToIndex
import ai.grazie.code.indexing.model.index.StoredIndex
import ai.grazie.code.indexing.model.snapshot.Snapshot
import ai.grazie.indexing.server.api.IndexingAPI
import ai.grazie.utils.json.JSON

internal class IndexChunksCall(
    private val snapshot: Snapshot,
    private val clusterId: String,
    private val data: List<ItemToIndex>,
    private val indexDescriptor: IndexDescriptor,
    private val client: SuspendableIndexingServerAPIClient,
) {
    suspend operator fun invoke(): StoredIndex {
        // The last argument is true only when the descriptor's environment is Benchmark, so that
        // flag comes from the descriptor rather than a separate parameter.
        val request = IndexingAPI.Index.IndexChunks.Request(
            snapshot,
            clusterId,
            data,
            indexDescriptor,
            indexDescriptor.env is IndexEnvironment.Benchmark
        )
        val api = IndexingAPI.Index.IndexChunks
        val httpResponse: HTTPResponse = client.withAnnotationsLog {
            httpClient.send(
                url(api),
                json.bytes(IndexingAPI.Index.IndexChunks.Request.serializer(), request),
                RequestOptions().withTimeout(api)
            )
        }
        // The body is asserted non-null, so a response without content throws NullPointerException
        // here instead of yielding a result.
        val response = JSON.Default.parse(IndexingAPI.Index.IndexChunks.Response.serializer(), httpResponse.content!!)
        return StoredIndex(response.vectorFetchingTime, response.chunkSample)
    }
}
