/*
 * Posts commit items of a snapshot to the commit chunk indexing endpoint and returns a
 * stored-index summary. invoke builds the request from the constructor values, sends it as JSON
 * with the endpoint's timeout, then parses the reply body.
 */
package ai.grazie.indexing.server.client

import ai.grazie.client.common.cloud.withTimeout
import ai.grazie.client.common.logging.withAnnotationsLog
import ai.grazie.client.common.model.HTTPResponse
import ai.grazie.client.common.model.RequestOptions
import ai.grazie.code.indexing.model.IndexDescriptor
import ai.grazie.code.indexing.model.commit.CommitItemToIndex
import ai.grazie.code.indexing.model.index.StoredIndex
import ai.grazie.code.indexing.model.snapshot.Snapshot
import ai.grazie.indexing.server.api.IndexingAPI
import ai.grazie.utils.json.JSON

internal class IndexCommitChunksCall(
    private val snapshot: Snapshot,
    private val data: List<CommitItemToIndex>,
    private val indexDescriptor: IndexDescriptor,
    private val client: SuspendableIndexingServerAPIClient,
) {
    suspend operator fun invoke(): StoredIndex {
        val request = IndexingAPI.Commit.IndexCommitChunks.Request(
            snapshot,
            data,
            indexDescriptor,
        )
        val api = IndexingAPI.Commit.IndexCommitChunks
        // Inside this block httpClient, url and json resolve against the client, so the request
        // uses the client's own HTTP client and JSON settings.
        val httpResponse: HTTPResponse = client.withAnnotationsLog {
            httpClient.send(
                url(api),
                json.bytes(IndexingAPI.Commit.IndexCommitChunks.Request.serializer(), request),
                RequestOptions().withTimeout(api)
            )
        }
        val response = JSON.Default.parse(IndexingAPI.Commit.IndexCommitChunks.Response.serializer(), httpResponse.content!!)
        // Only the vector fetching time and the chunk sample from the response are kept.
        return StoredIndex(response.vectorFetchingTime, response.chunkSample)
    }
}
