/*
 * Declares a typed POST endpoint at /index-job/schedule, whose serializable request names a
 * repository, an index descriptor, an optional reschedule period and an optional revision, and
 * whose response carries no data.
 */
package ai.grazie.indexing.server.api.indexJob

import ai.grazie.code.indexing.model.IndexDescriptor
import ai.grazie.code.indexing.model.repository.RepositoryExtended
import ai.grazie.code.indexing.model.request.IndexDescriptorRequest
import ai.grazie.model.cloud.HttpMethod
import ai.grazie.model.cloud.TypeInfo
import ai.grazie.model.cloud.TypedApi
import kotlinx.serialization.Serializable
import kotlin.reflect.typeOf

object ScheduleIndexJob : TypedApi<ScheduleIndexJob.Request, Unit> {
    @Serializable
    data class Request(
        val repository: RepositoryExtended,
        override val descriptor: IndexDescriptor,
        val reschedulePeriod: Int?,
        val revision: String?
    ) : IndexDescriptorRequest

    /**
     * Pairs the full KType from typeOf with the KClass of Request.
     */
    override val requestType: TypeInfo<Request> = TypeInfo(typeOf<Request>(), Request::class)

    override val responseType: TypeInfo<Unit> = TypeInfo(typeOf<Unit>(), Unit::class)

    override val httpMethod: HttpMethod = HttpMethod.Post

    override val path: String = "/index-job/schedule"
}
