/*
 * Declares a typed endpoint that takes an index descriptor with a snapshot and returns its
 * metrics: storage size, startup time, vector and cluster counts, and optional indexing stats. The
 * object binds these serializable request and response classes to a POST on "/metrics".
 */
package ai.grazie.indexing.server.api.metrics

import ai.grazie.code.indexing.model.IndexDescriptor
import ai.grazie.code.indexing.model.metrics.IndexingDataStats
import ai.grazie.code.indexing.model.snapshot.Snapshot
import ai.grazie.model.cloud.HttpMethod
import ai.grazie.model.cloud.TypeInfo
import ai.grazie.model.cloud.TypedApi
import kotlin.reflect.typeOf
import kotlinx.serialization.Serializable

object SnapshotIndexMetrics : TypedApi<SnapshotIndexMetrics.Request, SnapshotIndexMetrics.Response> {
    @Serializable data class Request(val desc: IndexDescriptor, val snapshot: Snapshot)
    @Serializable data class Response(
        val storageSize: Long,
        val startupTime: Long,
        val vectorCount: Long,
        val clusterCount: Long,
        val indexingStats: IndexingDataStats?,
    )

    /**
     * TypeInfo gets both the full reflected type from typeOf and the plain class reference.
     */
    override val requestType: TypeInfo<Request> = TypeInfo(typeOf<Request>(), Request::class)
    override val responseType: TypeInfo<Response> = TypeInfo(typeOf<Response>(), Response::class)
    override val httpMethod: HttpMethod = HttpMethod.Post
    override val path: String = "/metrics"
}
