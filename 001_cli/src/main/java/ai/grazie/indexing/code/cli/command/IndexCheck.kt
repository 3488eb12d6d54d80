package ai.grazie.indexing.code.cli.command

import ai.grazie.api.gateway.client.SuspendableAPIGatewayClient
import ai.grazie.code.indexing.model.IndexAvailability
import ai.grazie.indexing.code.cli.BuildInfo
import kotlin.jvm.internal.Ref

internal suspend fun DoctorCommand.indexCheck(
    indices: Ref.ObjectRef<List<IndexAvailability>>,
    client: Ref.ObjectRef<SuspendableAPIGatewayClient?>,
    r: DiscoveredRepository,
): CheckStatus {
    indices.element = try {
        // This dereference requires a signed-in client, so the login check must succeed before
        // this runs.
        client.element!! .indexing().search().getIndices(r.repositoryId, null)
    } catch (e: Exception) {
        doctorLogger.debug("getIndices failed: {}", e.message, e)
        // Any exception ends the check with a failure and leaves the indices ref unchanged.
        return fail("getIndices failed: ${e.message}")
    }

    val snapshots = indices.element.flatMap { it.snapshots }.size
    return when {
        // The empty case is tested first, since an empty list also counts zero snapshots.
        indices.element.isEmpty() -> warn("no indices for this repository — run: ${BuildInfo.channel} index")
        snapshots == 0 -> warn("${indices.element.size} indices, 0 snapshots — indexing in progress?")
        else -> ok("${indices.element.size} indices, $snapshots snapshots")
    }
}
