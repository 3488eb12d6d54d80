package ai.grazie.indexing.server.api

import ai.grazie.model.cloud.HttpMethod
import ai.grazie.model.cloud.TypeInfo
import ai.grazie.model.cloud.TypedApi
import kotlinx.serialization.Serializable
import kotlin.reflect.typeOf

/**
 * Each nested object pairs an HTTP method, path and request/response type info, so client and
 * server share one definition per endpoint.
 */
object GovernanceAPI {
    object SetVcsIntegrationIndexingPolicy : TypedApi<SetVcsIntegrationIndexingPolicy.Request, Unit> {
        override val httpMethod: HttpMethod = HttpMethod.Post
        override val path: String = "/indexing/governance/vcs-integration-policy"
        /**
         * Both the reified type and the class are passed so generic serializers can resolve
         * Request; responses carry no body, hence Unit.
         */
        override val requestType: TypeInfo<Request> = TypeInfo(typeOf<Request>(), Request::class)
        override val responseType: TypeInfo<Unit> = TypeInfo(typeOf<Unit>(), Unit::class)

        @Serializable
        data class Request(val type: VcsIntegrationType, val allowed: Boolean)
    }

    object SetRepositoryIndexingPolicies : TypedApi<SetRepositoryIndexingPolicies.Request, Unit> {
        override val httpMethod: HttpMethod = HttpMethod.Post
        override val path: String = "/indexing/governance/repository-policies"
        override val requestType: TypeInfo<Request> = TypeInfo(typeOf<Request>(), Request::class)
        override val responseType: TypeInfo<Unit> = TypeInfo(typeOf<Unit>(), Unit::class)

        @Serializable
        data class Request(val policies: List<RepositoryPolicy>)

        @Serializable
        data class RepositoryPolicy(val repository: String, val allowed: Boolean)
    }
}
