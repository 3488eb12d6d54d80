package ai.grazie.indexing.server.api

import ai.grazie.model.cloud.HttpMethod
import ai.grazie.model.cloud.TypeInfo
import ai.grazie.model.cloud.UnitTypedApi
import kotlin.reflect.typeOf
import kotlinx.serialization.Serializable

public class GovernanceAPI {
    /**
     * Unit-typed: the GET request carries no body, only a response.
     */
    public object GetVcsIntegrationIndexingPolicy : UnitTypedApi<GetVcsIntegrationIndexingPolicy.Response> {
        override val httpMethod: HttpMethod = HttpMethod.Get
        override val path: String = "/indexing/governance/vcs-integration-policy"
        /**
         * Both the full reflected type and the KClass are captured, so the generic List inside the
         * response survives erasure when the body is deserialized.
         */
        override val responseType: TypeInfo<Response> = TypeInfo(typeOf<Response>(), Response::class)

        @Serializable
        public data class Response(val policies: List<VcsIntegrationPolicy>)

        @Serializable
        public data class VcsIntegrationPolicy(val type: VcsIntegrationType, val allowed: Boolean)
    }
}
