/*
 * Declares the governance endpoints of the indexing server as typed descriptors together with the
 * kotlinx.serialization payload classes sent over the wire. Read-only policy endpoints extend
 * UnitTypedApi and declare only a response type, while the matching setters reuse the same path
 * with POST and declare Unit as the response. Payloads that can take several shapes are sealed
 * interfaces whose variants carry @SerialName, so the JSON discriminator stays stable if a class
 * is renamed. The Error classes are not part of any declared requestType or responseType.
 */
package ai.grazie.indexing.server.api

import ai.grazie.code.indexing.model.IndexAlias
import ai.grazie.code.indexing.model.IndexAliasSerializer
import ai.grazie.code.indexing.model.repository.ExternalRepository
import ai.grazie.code.indexing.model.repository.RepositoryIndexingOverview
import ai.grazie.model.cloud.HttpMethod
import ai.grazie.model.cloud.TypeInfo
import ai.grazie.model.cloud.TypedApi
import ai.grazie.model.cloud.UnitTypedApi
import ai.grazie.model.cloud.paging.IterableWithNeighbors
import ai.grazie.model.cloud.paging.NavigablePage
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlin.reflect.typeOf

/**
 * Governance endpoint declarations.
 *
 * Each nested object pairs an HTTP method, path and request/response type info, so client and
 * server share one definition per endpoint.
 *
 * Groups request and response types for governance endpoints under one namespace.
 */
@Suppress("MemberVisibilityCanBePrivate")
public object GovernanceAPI {

    /**
     * Uses POST, so the paging state, listing sources, name mask and sort order are sent together
     * as one JSON body rather than as query parameters.
     */
    public object ListRepositories : TypedApi<ListRepositories.Request, ListRepositories.Response> {
        override val httpMethod: HttpMethod = HttpMethod.Post
        override val path: String = "/indexing/governance/repositories"
        /**
         * typeOf keeps the full KType, including nullability and type arguments, while the KClass
         * gives the runtime class.
         */
        override val requestType: TypeInfo<Request> = TypeInfo(typeOf<Request>(), Request::class)
        override val responseType: TypeInfo<Response> = TypeInfo(typeOf<Response>(), Response::class)

        /**
         * nameMask and sortBy are nullable but have no default values, so under default
         * kotlinx.serialization settings a client must still send them, with null if unused.
         */
        @Serializable
        public data class Request(
            val repositories: NavigablePage<String>,
            val listingSources: List<RepositoryListingSource>,
            val nameMask: String?,
            val sortBy: SortBy?,
        )

        @Serializable
        public data class Response(val repos: IterableWithNeighbors<RepositoryIndexingOverview>)

        @Serializable
        public enum class RepositoryListingSource {
            VCS_INTEGRATIONS_MANAGED, OTHERS;
        }

        /**
         * Both parts are required when sorting is given, for example field LAST_INDEXED with
         * direction DESC.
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
     * Declares only payload types and no method or path of its own; because the interface is
     * sealed, any implementation must live in this module and package.
     */
    sealed interface CreateRepository : TypedApi<CreateRepository.Request, CreateRepository.Response> {
        /**
         * Only localPath has a default, so it may be left out of the JSON, and every other field
         * must be present.
         */
        @Serializable
        data class Request(
            val tenantId: TenantId,
            val remoteUrl: String,
            val draft: Boolean,
            val sourceInTenant: Boolean,
            val localPath: String? = null,
        )

        /**
         * Has no properties, so it serializes as an empty JSON object.
         */
        @Serializable
        class Response
    }

    /**
     * Shares its path with SetCustomerIndexingPolicy, and only the HTTP method, GET here, tells
     * the two endpoints apart.
     */
    object GetCustomerIndexingPolicy : UnitTypedApi<GetCustomerIndexingPolicy.Response> {
        override val httpMethod: HttpMethod = HttpMethod.Get
        override val path: String = "/indexing/governance/customer-policy"
        override val responseType: TypeInfo<Response> = TypeInfo(typeOf<Response>(), Response::class)

        @Serializable
        data class Response(
            val allowed: Boolean
        )
    }

    object SetCustomerIndexingPolicy : TypedApi<SetCustomerIndexingPolicy.Request, Unit> {
        override val path: String = "/indexing/governance/customer-policy"
        override val httpMethod: HttpMethod = HttpMethod.Post
        override val requestType: TypeInfo<Request> = TypeInfo(typeOf<Request>(), Request::class)
        override val responseType: TypeInfo<Unit> = TypeInfo(typeOf<Unit>(), Unit::class)

        @Serializable
        data class Request(val allowed: Boolean)
    }

    /**
     * OTHERS is the only constant, so with default settings any other value arriving in JSON fails
     * deserialization.
     */
    @Serializable
    enum class VcsIntegrationType {
        OTHERS,
    }

    public object GetVcsIntegrationIndexingPolicy : UnitTypedApi<GetVcsIntegrationIndexingPolicy.Response> {
        override val httpMethod: HttpMethod = HttpMethod.Get
        override val path: String = "/indexing/governance/vcs-integration-policy"
        override val responseType: TypeInfo<Response> = TypeInfo(typeOf<Response>(), Response::class)

        @Serializable
        public data class Response(val policies: List<VcsIntegrationPolicy>)

        @Serializable
        public data class VcsIntegrationPolicy(val type: VcsIntegrationType, val allowed: Boolean)
    }

    object SetVcsIntegrationIndexingPolicy : TypedApi<SetVcsIntegrationIndexingPolicy.Request, Unit> {
        override val httpMethod: HttpMethod = HttpMethod.Post
        override val path: String = "/indexing/governance/vcs-integration-policy"
        override val requestType: TypeInfo<Request> = TypeInfo(typeOf<Request>(), Request::class)
        override val responseType: TypeInfo<Unit> = TypeInfo(typeOf<Unit>(), Unit::class)

        @Serializable
        data class Request(val type: VcsIntegrationType, val allowed: Boolean)
    }

    /**
     * The request carries a list of repository and flag pairs, so several repositories can be set
     * in one call, and an empty list is still a valid body.
     */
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

    object UnindexRepositories : TypedApi<UnindexRepositories.Request, UnindexRepositories.Response> {
        override val httpMethod: HttpMethod = HttpMethod.Post
        override val path: String = "/indexing/governance/indexed-repositories/unindex"

        @Serializable
        data class Request(val scope: Scope)

        // Selects which repositories get unindexed
        @Serializable
        sealed interface Scope {
            /**
             * With the default class discriminator, this variant is written as
             * {"type":"byProvider","provider":…} inside the scope field.
             */
            @Serializable
            @SerialName("byProvider")
            data class ByProvider(val provider: String) : Scope

            @Serializable
            @SerialName("byList")
            data class ByList(val repositories: List<String>) : Scope

            /**
             * Has no fields, so it serializes as just {"type":"external"}.
             */
            @Serializable
            @SerialName("external")
            data object External : Scope
        }

        override val requestType: TypeInfo<Request> = TypeInfo(typeOf<Request>(), Request::class)
        override val responseType: TypeInfo<Response> = TypeInfo(typeOf<Response>(), Response::class)

        @Serializable
        data class Response(val notFound: Int)

        /**
         * Holds a code from the Code enum and is not referenced by requestType or responseType.
         */
        @Serializable
        data class Error(val code: Code)

        @Serializable
        enum class Code {
            UNSUPPORTED_PROVIDER,
            TOO_MANY_REPOSITORIES
        }
    }

    public object ScheduleIndexJobs : TypedApi<ScheduleIndexJobs.Request, ScheduleIndexJobs.Response> {
        override val httpMethod: HttpMethod = HttpMethod.Post

        override val path: String = "/indexing/governance/schedule-index-jobs"

        override val requestType: TypeInfo<Request> = TypeInfo(typeOf<Request>(), Request::class)

        override val responseType: TypeInfo<Response> = TypeInfo(typeOf<Response>(), Response::class)

        @Serializable
        data class Request(
            val repositories: List<ExternalRepository>,
            @Serializable(IndexAliasSerializer::class) val indexAlias: IndexAlias,
        )

        // Carries the scheduling result for each repository.
        @Serializable
        public data class Response(val results: List<RepositoryScheduleResult>)

        /**
         * Both variants expose requested through the interface, so a caller can read it from any
         * result without first checking whether it is scheduled or failed.
         */
        @Serializable
        sealed interface RepositoryScheduleResult {
            val requested: String

            @Serializable
            @SerialName("scheduled")
            data class Scheduled(
                override val requested: String,
                val repository: String,
            ) : RepositoryScheduleResult

            // Unlike Scheduled, repository is nullable here, and code is required and comes from
            // FailureCode.
            @Serializable
            @SerialName("failed")
            data class Failed(
                override val requested: String,
                val repository: String?,
                val code: FailureCode,
            ) : RepositoryScheduleResult
        }

        @Serializable
        enum class FailureCode {
            UNSUPPORTED_PROVIDER,
            MIRROR_UNAVAILABLE,
        }

        /**
         * Carries an endpoint-level code, separate from the per-repository FailureCode reported
         * inside each Failed result.
         */
        @Serializable
        data class Error(val code: Code)

        @Serializable
        enum class Code {
            TOO_MANY_REPOSITORIES
        }
    }

}
