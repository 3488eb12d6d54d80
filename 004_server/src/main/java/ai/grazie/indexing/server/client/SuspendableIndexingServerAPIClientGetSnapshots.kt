/*
 * Retrieves snapshot metadata for one repository under an index descriptor, filtered by a page of
 * snapshot identifiers and a query. It follows the same send-then-decode path as the repository
 * lookup.
 */
package ai.grazie.indexing.server.client

import ai.grazie.client.common.cloud.withTimeout
import ai.grazie.client.common.logging.withAnnotationsLog
import ai.grazie.client.common.model.RequestOptions
import ai.grazie.code.indexing.model.IndexDescriptor
import ai.grazie.code.indexing.model.snapshot.SnapshotMetadata
import ai.grazie.indexing.server.api.SearchAPI
import ai.grazie.model.cloud.paging.IterablePage
import ai.grazie.utils.json.JSON

public suspend fun SuspendableIndexingServerAPIClient.getSnapshots(
    indexDescriptor: IndexDescriptor,
    repository: String,
    snapshots: IterablePage<String>,
    query: String
): List<SnapshotMetadata> {
    // The repository, snapshot page and query go into the request body unchanged.
    val request = SearchAPI.Snapshots.GetSnapshotsV2.Request(indexDescriptor = indexDescriptor, repository = repository, snapshots = snapshots, query = query)
    val api = SearchAPI.Snapshots.GetSnapshotsV2
    // Timeout comes from the GetSnapshotsV2 API itself, and logging wraps only the HTTP send.
    val response = withAnnotationsLog {
        httpClient.send(
            url(api),
            json.bytes(SearchAPI.Snapshots.GetSnapshotsV2.Request.serializer(), request),
            RequestOptions().withTimeout(api)
        )
    }
    // A missing body fails at the non-null assertion. Otherwise the reply's snapshots list is
    // returned as is.
    return JSON.Default.parse(
        SearchAPI.Snapshots.GetSnapshotsV2.Response.serializer(),
        response.content!!
    ).snapshots
}
