/*
 * Declares a GET endpoint at /indexDescriptor that takes no request and answers with all index
 * descriptors, wrapped in a serializable response.
 */
package ai.grazie.indexing.server.api.indexDescriptor

import ai.grazie.code.indexing.model.IndexDescriptor
import ai.grazie.model.cloud.HttpMethod
import ai.grazie.model.cloud.TypeInfo
import ai.grazie.model.cloud.UnitTypedApi
import kotlinx.serialization.Serializable
import kotlin.reflect.typeOf

object GetIndexDescriptors : UnitTypedApi<GetIndexDescriptors.Response> {
    @Serializable
    data class Response(val descriptors: Set<IndexDescriptor>)

    override val path: String = "/indexDescriptor"
    override val responseType: TypeInfo<Response> = TypeInfo(typeOf<Response>(), Response::class)
    override val httpMethod: HttpMethod = HttpMethod.Get
}
