/*
 * Defines a typed POST endpoint at /finalizeCluster. Its request names a single cluster by id,
 * together with a snapshot and an index descriptor, and its response type is Unit.
 */
package ai.grazie.indexing.server.api.index.cluster

import ai.grazie.code.indexing.model.IndexDescriptor
import ai.grazie.code.indexing.model.request.IndexDescriptorRequest
import ai.grazie.code.indexing.model.snapshot.Snapshot
import ai.grazie.model.cloud.HttpMethod
import ai.grazie.model.cloud.TypeInfo
import ai.grazie.model.cloud.TypedApi
import kotlinx.serialization.Serializable
import kotlin.reflect.typeOf

object FinalizeCluster : TypedApi<FinalizeCluster.Request, Unit> {
    override val httpMethod: HttpMethod = HttpMethod.Post
    override val path: String = "/finalizeCluster"
    /**
     * Each TypeInfo holds both the reflected KType from typeOf and the KClass, so the full type
     * and the plain class are available together.
     */
    override val requestType: TypeInfo<Request> = TypeInfo(typeOf<Request>(), Request::class)
    override val responseType: TypeInfo<Unit> = TypeInfo(typeOf<Unit>(), Unit::class)

    @Serializable
    data class Request(
        val snapshot: Snapshot,
        val clusterId: String,
        override val descriptor: IndexDescriptor,
    ) : IndexDescriptorRequest
}
