// Stand-in for the outside library ai.grazie.code.indexing.model.client (indexing-server client interfaces), written from this tree's callers.
package ai.grazie.code.indexing.model.client

import ai.grazie.code.indexing.model.IndexAlias
import ai.grazie.code.indexing.model.IndexAvailability
import ai.grazie.code.indexing.model.IndexDescriptor
import ai.grazie.code.indexing.model.cluster.FileClusterDTO
import ai.grazie.code.indexing.model.cluster.StoreClustersResult
import ai.grazie.code.indexing.model.commit.CommitItemToIndex
import ai.grazie.code.indexing.model.index.ItemToIndex
import ai.grazie.code.indexing.model.index.StoredIndex
import ai.grazie.code.indexing.model.indexJob.IndexJob
import ai.grazie.code.indexing.model.indexJob.IndexJobOrderBy
import ai.grazie.code.indexing.model.indexJob.IndexJobStatus
import ai.grazie.code.indexing.model.metrics.SnapshotIndexMetricsData
import ai.grazie.code.indexing.model.raptor.RaptorNode
import ai.grazie.code.indexing.model.raptor.RaptorNodePath
import ai.grazie.code.indexing.model.repository.RepositoryExtended
import ai.grazie.code.indexing.model.search.DependencyId
import ai.grazie.code.indexing.model.search.IndexedRepository
import ai.grazie.code.indexing.model.search.IndexedRepositoryAggregated
import ai.grazie.code.indexing.model.search.RepositoryDependencies
import ai.grazie.code.indexing.model.search.SearchDependenciesResponse
import ai.grazie.code.indexing.model.search.SearchPipelineConfig
import ai.grazie.code.indexing.model.search.SearchResponse
import ai.grazie.code.indexing.model.search.SearchResultWithContent
import ai.grazie.code.indexing.model.search.SearchResultWithType
import ai.grazie.code.indexing.model.snapshot.Snapshot
import ai.grazie.code.indexing.model.snapshot.SnapshotExtended
import ai.grazie.code.indexing.model.snapshot.SnapshotMetadata
import ai.grazie.code.indexing.model.snapshot.SnapshotProcessedInfo
import ai.grazie.code.indexing.model.snapshot.SnapshotSizeInfo
import ai.grazie.model.cloud.paging.IterablePage
import ai.grazie.model.cloud.paging.IterableWithNext

/** Storing snapshots, clusters and chunks of an index. */
interface IndexingClient {
    suspend fun getSnapshots(indexDescriptor: IndexDescriptor, repository: String, snapshots: IterablePage<String>?, query: String?): List<SnapshotMetadata>
    suspend fun getCompletedSnapshots(indexDescriptor: IndexDescriptor, repository: String): List<SnapshotMetadata>
    /** Records the snapshot; false when it is already stored and needs no processing. */
    suspend fun storeSnapshot(indexDescriptor: IndexDescriptor, snapshot: SnapshotExtended, clusters: Long, snapshotSizeInfo: SnapshotSizeInfo?): Boolean
    suspend fun finalizeSnapshot(indexDescriptor: IndexDescriptor, snapshot: Snapshot, snapshotProcessedInfo: SnapshotProcessedInfo?)
    suspend fun awaitSnapshotCompleteness(indexDescriptor: IndexDescriptor, snapshot: Snapshot)
    suspend fun storeClusters(indexDescriptor: IndexDescriptor, snapshot: Snapshot, clusters: Set<FileClusterDTO>): StoreClustersResult
    suspend fun finalizeClusters(indexDescriptor: IndexDescriptor, snapshot: Snapshot, clusters: Set<FileClusterDTO>)
    suspend fun indexCommitChunks(indexDescriptor: IndexDescriptor, snapshot: Snapshot, data: List<CommitItemToIndex>): StoredIndex
    suspend fun indexChunks(indexDescriptor: IndexDescriptor, snapshot: Snapshot, clusterId: String, data: List<ItemToIndex>): StoredIndex
    suspend fun removeSnapshot(indexDescriptor: IndexDescriptor, snapshot: Snapshot)
    suspend fun resetIndexDescriptor(indexDescriptor: IndexDescriptor)
    suspend fun snapshotMetrics(indexDescriptor: IndexDescriptor, snapshot: Snapshot): SnapshotIndexMetricsData
    suspend fun fetchRaptorNodes(indexDescriptor: IndexDescriptor, snapshot: Snapshot, paths: List<RaptorNodePath>): List<RaptorNode>
    suspend fun storeRaptorNodes(indexDescriptor: IndexDescriptor, snapshot: Snapshot, nodes: List<RaptorNode>, buildVectors: Boolean): List<RaptorNode>
    /** Returns the ids of the clusters that could not be reused from [oldRevision]. */
    suspend fun reuseClusters(indexDescriptor: IndexDescriptor, snapshot: Snapshot, oldRevision: String, clusterIds: Set<String>): Set<String>
    suspend fun tryReuseClusters(indexDescriptor: IndexDescriptor, snapshot: Snapshot, oldRevision: String, clusters: Set<FileClusterDTO>): Set<String>
    suspend fun getClusters(indexDescriptor: IndexDescriptor, snapshot: Snapshot, page: IterablePage<FileClusterDTO>): IterableWithNext<FileClusterDTO>
}

/** Server-side indexing jobs. */
interface IndexJobClient {
    suspend fun scheduleIndexJob(repository: RepositoryExtended, indexDescriptor: IndexDescriptor, reschedulePeriod: Int?, revision: String?)
    suspend fun claimNextIndexJob(indexVersion: Int): IndexJob?
    suspend fun initializeIndexJob(jobId: UInt, revision: String)
    suspend fun keepAliveIndexJob(jobId: UInt)
    suspend fun completeIndexJob(jobId: UInt, success: Boolean?)
    suspend fun resetStaleIndexJobs()
    suspend fun listIndexJobs(page: IterablePage<UInt>, searchQuery: String?, descriptor: IndexDescriptor?, status: IndexJobStatus?, orderBy: IndexJobOrderBy?): IterableWithNext<IndexJob>
    suspend fun removeIndexJobs(jobIds: List<UInt>)
}

/** Searching indices, keyed by descriptor or by alias. */
interface SearchClient {
    suspend fun getIndexDescriptors(): Set<IndexDescriptor>
    suspend fun getRepositories(indexDescriptor: IndexDescriptor, repos: IterablePage<String>, query: String?): IterableWithNext<IndexedRepositoryAggregated>
    /** The hits of one step, and whether the pipeline is finished. */
    suspend fun searchByDescriptor(
        indexDescriptor: IndexDescriptor, snapshot: Snapshot, text: String, maxResults: Int, minScore: Double, pathFilter: String?,
        searchPipelineConfig: SearchPipelineConfig, step: Int, candidatesWithContent: List<SearchResultWithContent>?,
    ): Pair<List<SearchResultWithType>, Boolean>
    suspend fun search(
        indexAlias: IndexAlias, text: String, repository: String, revision: String?, branch: String?, maxResults: Int, minScore: Double,
        pathFilter: String?, logAllowed: Boolean, searchPipelineConfig: SearchPipelineConfig, step: Int, candidatesWithContent: List<SearchResultWithContent>?,
    ): SearchResponse
    suspend fun searchDependencies(
        indexAlias: IndexAlias, text: String, dependencies: List<DependencyId>, maxResults: Int, minScore: Double, logAllowed: Boolean,
        searchPipelineConfig: SearchPipelineConfig,
    ): SearchDependenciesResponse
    suspend fun getIndexedDependencies(packageType: String, query: String?): List<RepositoryDependencies>
}

/** The alias-keyed search calls the CLI makes. */
interface StableSearchClient {
    /** The indices of [indexAlias] (all aliases when null) that exist for the repository; empty when it is unknown. */
    suspend fun getIndices(repositoryId: String, indexAlias: IndexAlias?): List<IndexAvailability>
    /** One page of the repositories indexed under [indexAlias], filtered by [query]; the cursor is the repository id. */
    suspend fun getRepositories(indexAlias: IndexAlias, page: IterablePage<String>, query: String?): IterableWithNext<IndexedRepository>
    suspend fun search(
        indexAlias: IndexAlias, text: String, repository: String, revision: String?, branch: String?, maxResults: Int, minScore: Double,
        pathFilter: String?, logAllowed: Boolean, searchPipelineConfig: SearchPipelineConfig, step: Int, candidatesWithContent: List<SearchResultWithContent>?,
    ): SearchResponse
}
