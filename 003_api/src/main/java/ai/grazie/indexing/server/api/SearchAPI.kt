/*
 * Declares the search server's read endpoints as descriptor objects. Each descriptor pairs a path
 * with the TypeInfo of its request body and its answer, so both client and server can find
 * matching serializers. Every descriptor except GetIndexDescriptors extends PostApi and so is a
 * POST with a JSON body; GetIndexDescriptors is a GET with no request body. The nested Request and
 * Response classes are @Serializable, so renaming a property changes the JSON that both sides must
 * agree on.
 */
package ai.grazie.indexing.server.api

import ai.grazie.code.indexing.model.IndexAlias
import ai.grazie.code.indexing.model.IndexDescriptor
import ai.grazie.code.indexing.model.search.DependencyId
import ai.grazie.code.indexing.model.search.IndexedRepositoryAggregated
import ai.grazie.code.indexing.model.search.RepositoryDependencies
import ai.grazie.code.indexing.model.search.SearchDependenciesResponse
import ai.grazie.code.indexing.model.search.SearchPipelineConfig
import ai.grazie.code.indexing.model.search.SearchResponse
import ai.grazie.code.indexing.model.search.SearchResultWithContent
import ai.grazie.code.indexing.model.search.SearchResultWithType
import ai.grazie.code.indexing.model.snapshot.Snapshot
import ai.grazie.code.indexing.model.snapshot.SnapshotMetadata
import ai.grazie.model.cloud.HttpMethod
import ai.grazie.model.cloud.TypeInfo
import ai.grazie.model.cloud.UnitTypedApi
import ai.grazie.model.cloud.paging.IterablePage
import ai.grazie.model.cloud.paging.IterableWithNext
import kotlinx.serialization.Serializable

/**
 * Endpoints that read indices: descriptors, indexed repositories and searches. A search runs in
 * steps: step 0 retrieves; while the answer is not finished, the next step sends the candidates
 * with their content back for reranking.
 */
public object SearchAPI {
    /**
     * Holds the one endpoint built on UnitTypedApi instead of PostApi, so its method, path and
     * response type are all overridden by hand.
     */
    public object Descriptor {
        public object GetIndexDescriptors : UnitTypedApi<GetIndexDescriptors.Response> {
            override val httpMethod: HttpMethod = HttpMethod.Get
            override val path: String = "/indexDescriptor"
            /**
             * typeInfo() takes its type argument from the declared property type, here Response.
             */
            override val responseType: TypeInfo<Response> = typeInfo()

            @Serializable
            public data class Response(val descriptors: Set<IndexDescriptor>)
        }
    }

    /**
     * The two typeInfo() calls infer Request and Response from PostApi's type parameters, so the
     * descriptor's TypeInfos match the nested classes without naming them twice.
     */
    public object GetRepositories : PostApi<GetRepositories.Request, GetRepositories.Response>("/repositories", typeInfo(), typeInfo()) {
        /**
         * query may be null here, while the v2 variant requires it; repos is a page over
         * repository names.
         */
        @Serializable
        public data class Request(val indexDescriptor: IndexDescriptor, val repos: IterablePage<String>, val query: String?)

        @Serializable
        public data class Response(val repositories: IterableWithNext<IndexedRepositoryAggregated>)
    }

    /**
     * Addresses the index by IndexDescriptor and an explicit Snapshot, while Search names an alias
     * and a repository and lets revision or branch pick the snapshot.
     */
    public object SearchByDescriptor : PostApi<SearchByDescriptor.Request, SearchByDescriptor.Response>("/searchByDescriptor", typeInfo(), typeInfo()) {
        @Serializable
        public data class Request(
            val text: String,
            val snapshot: Snapshot,
            val maxResults: Int,
            val minScore: Double,
            val indexDescriptor: IndexDescriptor,
            val pathFilter: String?,
            val pipelineConfig: SearchPipelineConfig,
            val step: Int,
            val candidatesWithContent: List<SearchResultWithContent>?,
        )

        /**
         * isFinished tells the caller whether another step must be sent; res carries each hit
         * together with its type.
         */
        @Serializable
        public data class Response(val res: List<SearchResultWithType>, val isFinished: Boolean)
    }

    /** Searches the snapshot of [Request.repository] that the revision or branch selects (neither: the latest). */
    public object Search : PostApi<Search.Request, Search.Response>("/search", typeInfo(), typeInfo()) {
        /**
         * Unlike SearchByDescriptor, there is no Snapshot or IndexDescriptor field; indexAlias,
         * repository and the optional revision or branch stand in their place, and logAllowed is
         * an added flag.
         */
        @Serializable
        public data class Request(
            val indexAlias: IndexAlias,
            val text: String,
            val repository: String,
            val revision: String?,
            val branch: String?,
            val maxResults: Int,
            val minScore: Double,
            val pathFilter: String?,
            val logAllowed: Boolean,
            val pipelineConfig: SearchPipelineConfig,
            val step: Int,
            val candidatesWithContent: List<SearchResultWithContent>?,
        )

        /**
         * The answer is wrapped in a SearchResponse and not flattened into res and isFinished as
         * in SearchByDescriptor.Response.
         */
        @Serializable
        public data class Response(val searchResponse: SearchResponse)
    }

    /**
     * The answer type is SearchDependenciesResponse from the model package, not a nested Response,
     * so its JSON shape is defined there.
     */
    public object SearchDependencies : PostApi<SearchDependencies.Request, SearchDependenciesResponse>("/searchDependencies", typeInfo(), typeInfo()) {
        /**
         * There are no step or candidatesWithContent fields, so this search has no later steps to
         * send.
         */
        @Serializable
        public data class Request(
            val indexAlias: IndexAlias,
            val text: String,
            val dependencies: List<DependencyId>,
            val maxResults: Int,
            val minScore: Double,
            val logAllowed: Boolean,
            val pipelineConfig: SearchPipelineConfig,
        )
    }

    public object Dependency {
        /** The dependencies searched for but not indexed in the last [Request.days] days, with how often. */
        public object MissingDependencies : PostApi<MissingDependencies.Request, MissingDependencies.Response>("/missingDependencies", typeInfo(), typeInfo()) {
            @Serializable
            public data class Request(val limit: Int, val days: Int)

            /**
             * kotlinx serializes each Pair as an object with first and second fields; the Long is
             * the count.
             */
            @Serializable
            public data class Response(val dependencies: List<Pair<DependencyId, Long>>)
        }

        /**
         * packageType is a free String, not an enum, and query is optional.
         */
        public object GetIndexedDependencies : PostApi<GetIndexedDependencies.Request, GetIndexedDependencies.Response>("/indexedDependencies", typeInfo(), typeInfo()) {
            @Serializable
            public data class Request(val packageType: String, val query: String?)

            @Serializable
            public data class Response(val dependencies: List<RepositoryDependencies>)
        }
    }

    /** Snapshot listings in the older request shapes. */
    public object Snapshots {
        /**
         * Its path sits under /search/, unlike the /v2/ paths next to it.
         */
        public object GetCompletedSnapshots : PostApi<GetCompletedSnapshots.Request, GetCompletedSnapshots.Response>("/search/completedSnapshots", typeInfo(), typeInfo()) {
            @Serializable
            public data class Request(val indexDescriptor: IndexDescriptor, val repo: String)

            @Serializable
            public data class Response(val snapshots: List<SnapshotMetadata>)
        }

        public object GetSnapshotsV2 : PostApi<GetSnapshotsV2.Request, GetSnapshotsV2.Response>("/v2/snapshots", typeInfo(), typeInfo()) {
            /**
             * query is required here, and snapshots are paged by name.
             */
            @Serializable
            public data class Request(val indexDescriptor: IndexDescriptor, val repository: String, val snapshots: IterablePage<String>, val query: String)

            @Serializable
            public data class Response(val snapshots: List<SnapshotMetadata>)
        }
    }

    public object Repository {
        /**
         * Differs from GetRepositories in two ways: query is non-null, and the answer field is
         * indexedRepositories instead of repositories, so readers of the two must use different
         * keys.
         */
        public object GetRepositoriesV2 : PostApi<GetRepositoriesV2.Request, GetRepositoriesV2.Response>("/v2/repositories", typeInfo(), typeInfo()) {
            @Serializable
            public data class Request(val indexDescriptor: IndexDescriptor, val repos: IterablePage<String>, val query: String)

            @Serializable
            public data class Response(val indexedRepositories: IterableWithNext<IndexedRepositoryAggregated>)
        }
    }
}
