/*
 * Asks the indexing server for the completed snapshots of one index and repository, and throws
 * when the held snapshot is not listed among them. It runs as an extension on the client. The
 * client's httpClient, url and json build and send the request, and the call returns nothing on
 * success.
 */
package ai.grazie.indexing.server.client

import ai.grazie.client.common.cloud.withTimeout
import ai.grazie.client.common.logging.withAnnotationsLog
import ai.grazie.client.common.model.RequestOptions
import ai.grazie.code.indexing.model.IndexDescriptor
import ai.grazie.code.indexing.model.snapshot.Snapshot
import ai.grazie.indexing.server.api.SearchAPI.Snapshots.GetCompletedSnapshots
import ai.grazie.utils.json.JSON

internal class AwaitSnapshotCompletenessAction(
    private val indexDescriptor: IndexDescriptor,
    private val snapshot: Snapshot,
) {
    suspend fun SuspendableIndexingServerAPIClient.invoke() {
        val request: GetCompletedSnapshots.Request = GetCompletedSnapshots
            .Request(indexDescriptor = indexDescriptor, repo = snapshot.repo)

        val response = withAnnotationsLog(this) {
            httpClient.send(
                url(GetCompletedSnapshots),
                json.bytes(GetCompletedSnapshots.Request.serializer(), request),
                RequestOptions().withTimeout(GetCompletedSnapshots),
            )
        }

        val completedSnapshots = JSON.Default.parse(
            GetCompletedSnapshots.Response.serializer(),
            response.content!!,
        )

        // Entries are compared after asSnapshot using Snapshot equality. An empty list makes any
        // false, so the call throws.
        val isProcessed = completedSnapshots.snapshots.any { it.snapshot.asSnapshot() == snapshot }
        if (!isProcessed) {
            throw RuntimeException()
        }
    }
}
