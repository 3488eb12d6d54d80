package ai.grazie.indexing.server.api

import ai.grazie.model.cloud.HttpMethod
import ai.grazie.model.cloud.TypeInfo
import ai.grazie.model.cloud.TypedApi
import ai.grazie.model.cloud.UnitTypedApi
import kotlinx.serialization.Serializable
import kotlin.reflect.typeOf

object GovernanceAPI {

    /**
     * Nullable filter fields default to null, so a caller sets only the filters it needs; skip and
     * limit have no default and must always be sent for paging.
     */
    object ListRepositories : TypedApi<ListRepositories.Request, ListRepositories.Response> {
        @Serializable
        data class Request(
            val tenantId: TenantId,
            val remoteUrl: String? = null,
            val indexedRevision: String? = null,
            val governanceState: RepositoryGovernanceState? = null,
            val indexingState: String? = null,
            val errorMessage: String? = null,
            val hideEmptyRepositories: Boolean? = null,
            val sortBy: SortBy? = null,
            val skip: Int,
            val limit: Int,
        )

        /**
         * Optional in the request; when omitted no sort order is requested.
         */
        @Serializable
        data class SortBy(
            val field: SortField,
            val direction: SortDirection,
        )

        @Serializable
        enum class SortField {
            NAME, LAST_INDEXED,
        }

        @Serializable
        enum class SortDirection {
            ASC, DESC,
        }

    }

    /**
     * Declared sealed with no implementations here, so it serves only as a namespace for the
     * request type.
     */
    sealed interface CreateRepository : TypedApi<CreateRepository.Request, CreateRepository.Response> {
        @Serializable
        data class Request(
            val tenantId: TenantId,
            val remoteUrl: String,
            val draft: Boolean,
            val sourceInTenant: Boolean,
            val localPath: String? = null,
        )

    }

    object GetCustomerIndexingPolicy : UnitTypedApi<GetCustomerIndexingPolicy.Response> {
        override val httpMethod: HttpMethod = HttpMethod.Get
        override val path: String = "/indexing/governance/customer-policy"
        /**
         * typeOf keeps the full generic type for response deserialization, alongside its class.
         */
        override val responseType: TypeInfo<Response> = TypeInfo(typeOf<Response>(), Response::class)

        /**
         * Single flag telling whether indexing is permitted for the customer.
         */
        @Serializable
        data class Response(
            val allowed: Boolean
        )
    }
}
