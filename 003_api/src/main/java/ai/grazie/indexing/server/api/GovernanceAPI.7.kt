package ai.grazie.indexing.server.api

import ai.grazie.code.indexing.model.IndexAlias
import ai.grazie.code.indexing.model.IndexAliasSerializer
import ai.grazie.code.indexing.model.repository.ExternalRepository
import ai.grazie.model.cloud.HttpMethod
import ai.grazie.model.cloud.TypeInfo
import ai.grazie.model.cloud.TypedApi
import kotlinx.serialization.Serializable
import kotlin.reflect.typeOf

object GovernanceAPI {

    object UnindexRepositories : TypedApi<UnindexRepositories.Request, UnindexRepositories.Response> {
        override val httpMethod: HttpMethod = HttpMethod.Post

        override val path: String = "/indexing/governance/unindex-repositories"

        override val requestType: TypeInfo<Request> = TypeInfo(typeOf<Request>(), Request::class)

        override val responseType: TypeInfo<Response> = TypeInfo(typeOf<Response>(), Response::class)

        @Serializable
        data class Request(val repositories: List<ExternalRepository>)

        @Serializable
        data class Response(val notFound: Int)

        /**
         * Error and Code are declared here but not named by the TypedApi type arguments, which
         * carry only Request and Response.
         */
        @Serializable
        data class Error(val code: Code)

        @Serializable
        enum class Code {
            UNSUPPORTED_PROVIDER,
            TOO_MANY_REPOSITORIES
        }
    }

    object ScheduleIndexJobs : TypedApi<ScheduleIndexJobs.Request, ScheduleIndexJobs.Response> {
        override val httpMethod: HttpMethod = HttpMethod.Post

        override val path: String = "/indexing/governance/schedule-index-jobs"

        override val requestType: TypeInfo<Request> = TypeInfo(typeOf<Request>(), Request::class)

        override val responseType: TypeInfo<Response> = TypeInfo(typeOf<Response>(), Response::class)

        @Serializable
        data class Request(
            val repositories: List<ExternalRepository>,
            @Serializable(IndexAliasSerializer::class) val indexAlias: IndexAlias,
        )

        class Response
    }
}
