package ai.grazie.indexing.server.api

import ai.grazie.code.indexing.model.repository.RepositoryIndexingOverview
import ai.grazie.model.cloud.HttpMethod
import ai.grazie.model.cloud.TypeInfo
import ai.grazie.model.cloud.TypedApi
import ai.grazie.model.cloud.paging.IterableWithNeighbors
import ai.grazie.model.cloud.paging.NavigablePage
import kotlinx.serialization.Serializable
import kotlin.reflect.typeOf

public object GovernanceAPI {

    public object ListRepositories : TypedApi<ListRepositories.Request, ListRepositories.Response> {
        override val httpMethod: HttpMethod = HttpMethod.Post
        override val path: String = "/indexing/governance/repositories"
        /**
         * typeOf keeps the full generic type, which the class reference alone would lose; TypeInfo
         * carries both so request bodies with generic fields serialize correctly.
         */
        override val requestType: TypeInfo<Request> = TypeInfo(typeOf<Request>(), Request::class)
        override val responseType: TypeInfo<Response> = TypeInfo(typeOf<Response>(), Response::class)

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
    }

}
