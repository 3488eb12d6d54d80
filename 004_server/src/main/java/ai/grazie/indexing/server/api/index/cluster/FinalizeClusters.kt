/*
 * Defines a typed POST endpoint at /finalizeClusters. It takes a set of cluster ids instead of
 * one, and they share a single snapshot and index descriptor; the response type is Unit.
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

object FinalizeClusters : TypedApi<FinalizeClusters.Request, Unit> {
    override val httpMethod: HttpMethod = HttpMethod.Post
    override val path: String = "/finalizeClusters"
    override val requestType: TypeInfo<Request> = TypeInfo(typeOf<Request>(), Request::class)
    override val responseType: TypeInfo<Unit> = TypeInfo(typeOf<Unit>(), Unit::class)

    /**
     * clusterIds is a Set, so duplicate ids collapse to a single entry, and nothing in this type
     * rejects an empty set.
     */
    @Serializable
    data class Request(
        val snapshot: Snapshot,
        val clusterIds: Set<String>,
        override val descriptor: IndexDescriptor,
    ) : IndexDescriptorRequest
}
