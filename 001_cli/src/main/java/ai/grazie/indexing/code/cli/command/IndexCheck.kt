/*
 * Fetches the repository's indices through the indexing search API and grades them into a doctor
 * row, returning the fetched list alongside so later checks can reuse it.
 */
package ai.grazie.indexing.code.cli.command

import ai.grazie.api.gateway.client.SuspendableAPIGatewayClient
import ai.grazie.code.indexing.model.IndexAvailability
import ai.grazie.indexing.code.cli.BuildInfo

internal suspend fun DoctorCommand.indexCheck(
    client: SuspendableAPIGatewayClient?,
    repo: DiscoveredRepository,
): Pair<CheckStatus, List<IndexAvailability>> {
    val indices = try {
        // A null client throws here and ends up in the catch below as a failed row.
        client!! .indexing().search().getIndices(repo.repositoryId, null)
    } catch (e: Exception) {
        doctorLogger.debug("getIndices failed: {}", e.message, e)
        // Any exception ends the check with a failure and an empty index list.
        return fail("getIndices failed: ${e.message}") to emptyList()
    }

    // Totals snapshots across all indices, e.g. two indices holding 3 and 0 snapshots give 3.
    val snapshots = indices.flatMap { it.snapshots }.size
    return when {
        indices.isEmpty() -> warn("no indices for this repository — run: ${BuildInfo.channel} index")
        snapshots == 0 -> warn("${indices.size} indices, 0 snapshots — indexing in progress?")
        else -> ok("${indices.size} indices, $snapshots snapshots")
    } to indices
}
