/*
 * Declares a POST endpoint at /resetIndexDescriptor whose serializable request names one index
 * descriptor to reset. The request and response types are each given as both a reflected type and
 * a class.
 */
package ai.grazie.indexing.server.api.indexDescriptor

import ai.grazie.code.indexing.model.IndexDescriptor
import ai.grazie.model.cloud.HttpMethod
import ai.grazie.model.cloud.TypeInfo
import ai.grazie.model.cloud.TypedApi
import kotlinx.serialization.Serializable
import kotlin.reflect.typeOf

object ResetIndexDescriptor : TypedApi<ResetIndexDescriptor.Request, Unit> {
    @Serializable
    data class Request(val desc: IndexDescriptor)

    override val path: String = "/resetIndexDescriptor"
    override val requestType: TypeInfo<Request> = TypeInfo(typeOf<Request>(), Request::class)
    /**
     * With Unit as the response type, the call returns no data beyond completing.
     */
    override val responseType: TypeInfo<Unit> = TypeInfo(typeOf<Unit>(), Unit::class)
    override val httpMethod: HttpMethod = HttpMethod.Post
}
