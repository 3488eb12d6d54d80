package ai.grazie.indexing.server.api

import ai.grazie.model.cloud.HttpMethod
import ai.grazie.model.cloud.TypeInfo
import ai.grazie.model.cloud.TypedApi
import kotlinx.serialization.Serializable
import kotlin.reflect.typeOf

/**
 * Governance endpoint declarations.
 */
object GovernanceAPI {
    object SetCustomerIndexingPolicy : TypedApi<SetCustomerIndexingPolicy.Request, Unit> {
        override val path: String = "/indexing/governance/customer-policy"
        override val httpMethod: HttpMethod = HttpMethod.Post
        /**
         * typeOf keeps the full Kotlin type, generics included, while the KClass alone would erase
         * them; both are paired for serialization lookup.
         */
        override val requestType: TypeInfo<Request> = TypeInfo(typeOf<Request>(), Request::class)
        /**
         * Unit response means the caller gets no body back.
         */
        override val responseType: TypeInfo<Unit> = TypeInfo(typeOf<Unit>(), Unit::class)

        @Serializable
        data class Request(val allowed: Boolean)
    }

    /**
     * Serialized by constant name, so renaming OTHERS changes the wire value.
     */
    @Serializable
    enum class VcsIntegrationType {
        OTHERS,
    }
}
