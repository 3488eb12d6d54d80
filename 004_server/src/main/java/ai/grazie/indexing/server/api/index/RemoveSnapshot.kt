/*
 * Defines a typed endpoint that accepts an index descriptor with a snapshot and returns no body,
 * exposing the request and response type info, HTTP method and path used to route calls.
 */
package ai.grazie.indexing.server.api.index

import ai.grazie.code.indexing.model.IndexDescriptor
import ai.grazie.code.indexing.model.snapshot.Snapshot
import ai.grazie.model.cloud.HttpMethod
import ai.grazie.model.cloud.TypeInfo
import ai.grazie.model.cloud.TypedApi
import kotlin.reflect.typeOf
import kotlinx.serialization.Serializable

object RemoveSnapshot : TypedApi<RemoveSnapshot.Request, Unit> {
    /**
     * kotlinx.serialization generates this class's serializer, so IndexDescriptor and Snapshot
     * must also be serializable.
     */
    @Serializable
    data class Request(
        val desc: IndexDescriptor,
        val snapshot: Snapshot
    )

    /**
     * typeOf records the full Kotlin type, and the KClass supplies the raw class.
     */
    override val requestType: TypeInfo<Request> = TypeInfo(typeOf<Request>(), Request::class)
    override val responseType: TypeInfo<Unit> = TypeInfo(typeOf<Unit>(), Unit::class)

    override val httpMethod: HttpMethod = HttpMethod.Post
    override val path: String = "/removeSnapshot"
}
