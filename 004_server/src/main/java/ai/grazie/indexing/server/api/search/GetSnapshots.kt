/*
 * Declares a POST endpoint at /snapshots that takes an index descriptor and answers with a list of
 * snapshot metadata.
 */
package ai.grazie.indexing.server.api.search

import ai.grazie.code.indexing.model.IndexDescriptor
import ai.grazie.code.indexing.model.snapshot.SnapshotMetadata
import ai.grazie.model.cloud.HttpMethod
import ai.grazie.model.cloud.TypeInfo
import ai.grazie.model.cloud.TypedApi
import kotlin.reflect.typeOf
import kotlinx.serialization.Serializable

object GetSnapshots : TypedApi<GetSnapshots.Request, GetSnapshots.Response> {
    /**
     * typeOf records the full Kotlin type, including nullability and type arguments, beside the
     * plain class reference.
     */
    override val requestType: TypeInfo<Request> = TypeInfo(typeOf<Request>(), Request::class)
    override val responseType: TypeInfo<Response> = TypeInfo(typeOf<Response>(), Response::class)
    override val httpMethod: HttpMethod = HttpMethod.Post
    override val path: String = "/snapshots"

    @Serializable
    data class Request(
        val desc: IndexDescriptor
    )

    /**
     * An empty list is a valid response.
     */
    @Serializable
    data class Response(
        val snapshots: List<SnapshotMetadata>
    )
}
