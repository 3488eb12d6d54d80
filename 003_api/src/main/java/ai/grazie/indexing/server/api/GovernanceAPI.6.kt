package ai.grazie.indexing.server.api

import ai.grazie.model.cloud.HttpMethod
import ai.grazie.model.cloud.TypeInfo
import ai.grazie.model.cloud.TypedApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlin.reflect.typeOf

object GovernanceAPI {
    object UnindexRepositories : TypedApi<UnindexRepositories.Request, UnindexRepositories.Response> {
        override val httpMethod: HttpMethod = HttpMethod.Post
        /**
         * The endpoint uses POST because the scope travels in the request body.
         */
        override val path: String = "/indexing/governance/indexed-repositories/unindex"

        @Serializable
        data class Request(val scope: Scope)

        // Selects which repositories get unindexed
        @Serializable
        sealed interface Scope {
            @Serializable
            @SerialName("byProvider")
            data class ByProvider(val provider: String) : Scope

            @Serializable
            @SerialName("byList")
            data class ByList(val repositories: List<String>) : Scope

            @Serializable
            @SerialName("external")
            data object External : Scope
        }

        /**
         * typeOf keeps the full generic type while the class reference gives the runtime class,
         * and the TypeInfo needs both.
         */
        override val requestType: TypeInfo<Request> = TypeInfo(typeOf<Request>(), Request::class)
        override val responseType: TypeInfo<Response> = TypeInfo(typeOf<Response>(), Response::class)
    }
}
