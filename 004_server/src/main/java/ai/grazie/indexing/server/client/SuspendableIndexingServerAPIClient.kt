/*
 * Implements the indexing, index-job and search client interfaces as HTTP calls to an indexing
 * server, on top of SuspendableCloudClient configured with JSON.Default. Each method builds an API
 * request object, sends it with sendAndGet (getIndexDescriptors uses get), and decodes the
 * non-null response content with that endpoint's Response serializer, usually returning one field
 * of the decoded object. Every call except awaitSnapshotCompleteness passes through the private
 * backoff helper, so the constructor flag withItsOwnBackoff decides for the whole instance whether
 * those calls are retried. awaitSnapshotCompleteness always runs its own longer retry loop,
 * whatever the flag says. The class keeps no mutable state beyond the constructor values, so one
 * instance can be shared between coroutines.
 */
package ai.grazie.indexing.server.client

import ai.grazie.client.common.SuspendableHTTPClient
import ai.grazie.client.common.cloud.SuspendableCloudClient
import ai.grazie.client.common.retry.ClientRetryStrategy
import ai.grazie.client.common.retry.restfulRetryOn
import ai.grazie.client.common.retry.withHttpBackoff
import ai.grazie.code.indexing.model.IndexAlias
import ai.grazie.code.indexing.model.IndexDescriptor
import ai.grazie.code.indexing.model.client.IndexJobClient
import ai.grazie.code.indexing.model.client.IndexingClient
import ai.grazie.code.indexing.model.client.SearchClient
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
import ai.grazie.indexing.server.api.IndexJobAPI
import ai.grazie.indexing.server.api.IndexingAPI
import ai.grazie.indexing.server.api.SearchAPI
import ai.grazie.model.cloud.AuthType
import ai.grazie.model.cloud.paging.IterablePage
import ai.grazie.model.cloud.paging.IterableWithNext
import ai.grazie.utils.json.JSON
import ai.grazie.utils.mpp.LoggerFactory
import ai.grazie.utils.mpp.MPPLogger
import ai.grazie.utils.mpp.create
import ai.grazie.utils.mpp.time.Duration

@Deprecated("This client was needed when EmbArk APIGW and Server APIs were different." +
        " Now they are the same, so the same client can be used for APIGW and direct server calls." +
        " See: IndexingClientUtils")
/**
 * One instance serves all three interfaces, IndexingClient, IndexJobClient and SearchClient, over
 * a single base connection built from serverUrl, authType and httpClient. withItsOwnBackoff
 * defaults to false, so by default every call except awaitSnapshotCompleteness is attempted
 * exactly once and any failure reaches the caller directly.
 */
class SuspendableIndexingServerAPIClient(
    serverUrl: String,
    authType: AuthType?,
    httpClient: SuspendableHTTPClient,
    private val withItsOwnBackoff: Boolean = false
) : SuspendableCloudClient(serverUrl, authType, httpClient, JSON.Default), IndexingClient, IndexJobClient, SearchClient {
    companion object {
        private val logger: MPPLogger = LoggerFactory.create(SuspendableIndexingServerAPIClient::class)
    }

    /**
     * Sends a plain GET with no request body. If the response has no content, the !! throws a
     * NullPointerException inside the backoff block. When own backoff is enabled, that exception
     * counts as a RuntimeException and triggers a retry.
     */
    override suspend fun getIndexDescriptors(): Set<IndexDescriptor> =
        backoff {
            val response = get(SearchAPI.Descriptor.GetIndexDescriptors)
            JSON.Default.parse(SearchAPI.Descriptor.GetIndexDescriptors.Response.serializer(), response.content!!)
                .descriptors
        }

    /**
     * The page, repository and query are forwarded unchanged, nulls included, and only the
     * snapshots list is taken from the decoded response.
     */
    override suspend fun getSnapshots(
        indexDescriptor: IndexDescriptor,
        repository: String,
        snapshots: IterablePage<String>?,
        query: String?
    ): List<SnapshotMetadata> = backoff {
        val response = sendAndGet(
            IndexingAPI.Snapshots.GetSnapshots,
            IndexingAPI.Snapshots.GetSnapshots.Request(
                indexDescriptor = indexDescriptor,
                repository = repository,
                snapshots = snapshots,
                query = query
            )
        )
        JSON.Default.parse(IndexingAPI.Snapshots.GetSnapshots.Response.serializer(), response.content!!).snapshots
    }

    /**
     * Uses a separate endpoint from getSnapshots, with no paging or query parameters. The whole
     * result arrives as one list.
     */
    override suspend fun getCompletedSnapshots(
        indexDescriptor: IndexDescriptor,
        repository: String
    ): List<SnapshotMetadata> = backoff {
        val response = sendAndGet(
            IndexingAPI.Snapshots.GetCompletedSnapshots,
            IndexingAPI.Snapshots.GetCompletedSnapshots.Request(
                indexDescriptor = indexDescriptor,
                repository = repository
            )
        )
        JSON.Default.parse(IndexingAPI.Snapshots.GetCompletedSnapshots.Response.serializer(), response.content!!)
            .snapshots
    }

    /**
     * Returns the server's IterableWithNext page wrapper rather than a flat list. Callers fetch
     * further repositories by passing a new IterablePage on the next call.
     */
    override suspend fun getRepositories(
        indexDescriptor: IndexDescriptor,
        repos: IterablePage<String>,
        query: String?
    ): IterableWithNext<IndexedRepositoryAggregated> = backoff {
        val response = sendAndGet(
            SearchAPI.GetRepositories,
            SearchAPI.GetRepositories.Request(
                indexDescriptor = indexDescriptor,
                repos = repos,
                query = query
            )
        )
        JSON.Default.parse(SearchAPI.GetRepositories.Response.serializer(), response.content!!).repositories
    }

    /**
     * The request is built once, outside backoff, so every retry sends the identical object. The
     * returned Boolean is the response's shouldProcess field, not an indication that the store
     * succeeded; failure surfaces as an exception instead.
     */
    override suspend fun storeSnapshot(
        indexDescriptor: IndexDescriptor,
        snapshot: SnapshotExtended,
        clusters: Long,
        snapshotSizeInfo: SnapshotSizeInfo?
    ): Boolean {
        val request = IndexingAPI.Snapshots.StoreSnapshot.Request(
            snapshot = snapshot,
            clusters = clusters,
            indexDescriptor = indexDescriptor,
            snapshotSizeInfo = snapshotSizeInfo
        )
        // Sending and parsing both happen inside the block. A parse failure therefore causes the
        // whole request to be resent when own backoff is on, so the server may receive the same
        // snapshot more than once.
        return backoff {
            val response = sendAndGet(IndexingAPI.Snapshots.StoreSnapshot, request)
            JSON.Default.parse(IndexingAPI.Snapshots.StoreSnapshot.Response.serializer(), response.content!!)
                .shouldProcess
        }
    }

    /**
     * The response body is ignored. Completion without an exception is the only signal of success,
     * and snapshotProcessedInfo may be null.
     */
    override suspend fun finalizeSnapshot(
        indexDescriptor: IndexDescriptor,
        snapshot: Snapshot,
        snapshotProcessedInfo: SnapshotProcessedInfo?
    ) {
        val request = IndexingAPI.Snapshots.FinalizeSnapshot.Request(
            snapshot = snapshot,
            indexDescriptor = indexDescriptor,
            snapshotProcessedInfo = snapshotProcessedInfo
        )
        backoff {
            sendAndGet(IndexingAPI.Snapshots.FinalizeSnapshot, request)
        }
    }

    /**
     * This method bypasses the backoff helper and ignores withItsOwnBackoff. It repeats the
     * request until one attempt succeeds or the attempts run out. Delays start at 100 ms and grow
     * exponentially with zero jitter. Because they are capped at 30 seconds, once the delay
     * reaches the cap every later attempt waits the full 30 seconds, which can make this call
     * block for a long time.
     */
    override suspend fun awaitSnapshotCompleteness(
        indexDescriptor: IndexDescriptor,
        snapshot: Snapshot
    ) {
        // Retried up to 50 times, also on any RuntimeException
        withHttpBackoff(
            maxAttempts = 50,
            retryOn = { e -> e.restfulRetryOn() || e is RuntimeException },
            strategy = HttpExponentialRetryStrategy(
                ClientRetryStrategy.exponential(
                    Duration.millis(100),
                    jitter = Duration.ZERO,
                    maxDelay = Duration.seconds(30)
                )
            )
        ) {
            // The result of the final successful call is discarded; reaching the end of the method
            // without an exception is the outcome callers rely on.
            sendAndGet(
                IndexingAPI.Snapshots.AwaitSnapshotCompleteness,
                IndexingAPI.Snapshots.AwaitSnapshotCompleteness.Request(
                    snapshot = snapshot,
                    indexDescriptor = indexDescriptor
                )
            )
        }
    }

    /**
     * Returns the storeClustersResult field of the response. The clusters set is sent in one
     * request, with no splitting into batches.
     */
    override suspend fun storeClusters(
        indexDescriptor: IndexDescriptor,
        snapshot: Snapshot,
        clusters: Set<FileClusterDTO>
    ): StoreClustersResult {
        val request = IndexingAPI.Clusters.StoreClusters.Request(
            snapshot = snapshot,
            clusters = clusters,
            indexDescriptor = indexDescriptor
        )
        return backoff {
            val response = sendAndGet(IndexingAPI.Clusters.StoreClusters, request)
            JSON.Default.parse(IndexingAPI.Clusters.StoreClusters.Response.serializer(), response.content!!)
                .storeClustersResult
        }
    }

    /**
     * Takes the same arguments as storeClusters but uses a different endpoint and ignores the
     * response body, so only exceptions report a failure.
     */
    override suspend fun finalizeClusters(
        indexDescriptor: IndexDescriptor,
        snapshot: Snapshot,
        clusters: Set<FileClusterDTO>
    ) {
        val request = IndexingAPI.Clusters.FinalizeClusters.Request(
            snapshot = snapshot,
            clusters = clusters,
            indexDescriptor = indexDescriptor
        )
        backoff {
            sendAndGet(IndexingAPI.Clusters.FinalizeClusters, request)
        }
    }

    /**
     * Unlike indexChunks, this carries no cluster id. Commit items are tied only to the descriptor
     * and snapshot, and the StoredIndex from the response's index field is returned.
     */
    override suspend fun indexCommitChunks(
        indexDescriptor: IndexDescriptor,
        snapshot: Snapshot,
        data: List<CommitItemToIndex>
    ): StoredIndex =
        backoff {
            val response = sendAndGet(
                IndexingAPI.Snapshots.IndexCommitChunks,
                IndexingAPI.Snapshots.IndexCommitChunks.Request(
                    snapshot = snapshot,
                    data = data,
                    indexDescriptor = indexDescriptor
                )
            )
            JSON.Default.parse(IndexingAPI.Snapshots.IndexCommitChunks.Response.serializer(), response.content!!)
                .index
        }

    /**
     * clusterId is sent with the data so the server can attach these chunks to one cluster of the
     * snapshot. The method returns the response's index field.
     */
    override suspend fun indexChunks(
        indexDescriptor: IndexDescriptor,
        snapshot: Snapshot,
        clusterId: String,
        data: List<ItemToIndex>
    ): StoredIndex =
        backoff {
            val response = sendAndGet(
                IndexingAPI.Snapshots.IndexChunks,
                IndexingAPI.Snapshots.IndexChunks.Request(
                    snapshot = snapshot,
                    clusterId = clusterId,
                    data = data,
                    indexDescriptor = indexDescriptor
                )
            )
            JSON.Default.parse(IndexingAPI.Snapshots.IndexChunks.Response.serializer(), response.content!!).index
        }

    /**
     * Addresses a concrete descriptor and snapshot, whereas search resolves an alias together with
     * repository, revision and branch. step and candidatesWithContent are forwarded unchanged, and
     * candidatesWithContent may be null.
     */
    override suspend fun searchByDescriptor(
        indexDescriptor: IndexDescriptor,
        snapshot: Snapshot,
        text: String,
        maxResults: Int,
        minScore: Double,
        pathFilter: String?,
        searchPipelineConfig: SearchPipelineConfig,
        step: Int,
        candidatesWithContent: List<SearchResultWithContent>?
    ): Pair<List<SearchResultWithType>, Boolean> {
        val request = SearchAPI.SearchByDescriptor.Request(
            text = text,
            snapshot = snapshot,
            maxResults = maxResults,
            minScore = minScore,
            indexDescriptor = indexDescriptor,
            pathFilter = pathFilter,
            pipelineConfig = searchPipelineConfig,
            step = step,
            candidatesWithContent = candidatesWithContent
        )
        return backoff {
            val response = sendAndGet(SearchAPI.SearchByDescriptor, request)
            // Converts the decoded response into a pair: first the result list res, then the
            // isFinished flag.
            JSON.Default.parse(SearchAPI.SearchByDescriptor.Response.serializer(), response.content!!)
                .let { it.res to it.isFinished }
        }
    }

    /**
     * revision, branch and pathFilter may be null and are sent as given; logAllowed is also passed
     * through to the server. Only the nested searchResponse field is returned.
     */
    override suspend fun search(
        indexAlias: IndexAlias,
        text: String,
        repository: String,
        revision: String?,
        branch: String?,
        maxResults: Int,
        minScore: Double,
        pathFilter: String?,
        logAllowed: Boolean,
        searchPipelineConfig: SearchPipelineConfig,
        step: Int,
        candidatesWithContent: List<SearchResultWithContent>?
    ): SearchResponse {
        val request = SearchAPI.Search.Request(
            indexAlias = indexAlias,
            text = text,
            repository = repository,
            revision = revision,
            branch = branch,
            maxResults = maxResults,
            minScore = minScore,
            pathFilter = pathFilter,
            logAllowed = logAllowed,
            pipelineConfig = searchPipelineConfig,
            step = step,
            candidatesWithContent = candidatesWithContent
        )
        return backoff {
            val response = sendAndGet(SearchAPI.Search, request)
            JSON.Default.parse(SearchAPI.Search.Response.serializer(), response.content!!).searchResponse
        }
    }

    /**
     * Unlike the other endpoints, the body is decoded directly with SearchDependenciesResponse's
     * serializer rather than through a wrapping Response type, so the server's payload is returned
     * whole.
     */
    override suspend fun searchDependencies(
        indexAlias: IndexAlias,
        text: String,
        dependencies: List<DependencyId>,
        maxResults: Int,
        minScore: Double,
        logAllowed: Boolean,
        searchPipelineConfig: SearchPipelineConfig,
    ): SearchDependenciesResponse {
        val request = SearchAPI.SearchDependencies.Request(
            indexAlias = indexAlias,
            text = text,
            dependencies = dependencies,
            maxResults = maxResults,
            minScore = minScore,
            logAllowed = logAllowed,
            pipelineConfig = searchPipelineConfig,
        )
        return backoff {
            val response = sendAndGet(SearchAPI.SearchDependencies, request)
            JSON.Default.parse(SearchDependenciesResponse.serializer(), response.content!!)
        }
    }

    /**
     * This is not an override, so it is reachable only through this concrete class and not through
     * the client interfaces. With the defaults, the request asks for limit 100 and days 7, and the
     * returned dependencies list pairs each DependencyId with a Long.
     */
    suspend fun getMissingDependencies(limit: Int = 100, days: Int = 7): List<Pair<DependencyId, Long>> {
        val request = SearchAPI.Dependency.MissingDependencies.Request(
            limit = limit,
            days = days
        )
        return backoff {
            val response = sendAndGet(SearchAPI.Dependency.MissingDependencies, request)
            JSON.Default.parse(SearchAPI.Dependency.MissingDependencies.Response.serializer(), response.content!!)
                .dependencies
        }
    }

    /**
     * packageType is required and query is optional. The dependencies list comes straight from the
     * response.
     */
    override suspend fun getIndexedDependencies(packageType: String, query: String?): List<RepositoryDependencies> {
        val request = SearchAPI.Dependency.GetIndexedDependencies.Request(
            packageType = packageType,
            query = query
        )
        return backoff {
            val response = sendAndGet(SearchAPI.Dependency.GetIndexedDependencies, request)
            JSON.Default.parse(SearchAPI.Dependency.GetIndexedDependencies.Response.serializer(), response.content!!)
                .dependencies
        }
    }

    /**
     * Uses the Internal endpoint group and ignores the response body, so success is signalled only
     * by the absence of an exception.
     */
    override suspend fun removeSnapshot(indexDescriptor: IndexDescriptor, snapshot: Snapshot) {
        val request = IndexingAPI.Internal.RemoveSnapshot.Request(
            indexDescriptor = indexDescriptor,
            snapshot = snapshot
        )
        backoff {
            sendAndGet(IndexingAPI.Internal.RemoveSnapshot, request)
        }
    }

    /**
     * Sends only the descriptor, with no snapshot, so the request applies at descriptor level. The
     * response is ignored.
     */
    override suspend fun resetIndexDescriptor(indexDescriptor: IndexDescriptor) {
        val request = IndexingAPI.Internal.ResetIndexDescriptor.Request(
            indexDescriptor = indexDescriptor
        )
        backoff {
            sendAndGet(IndexingAPI.Internal.ResetIndexDescriptor, request)
        }
    }

    /**
     * Returns the snapshotMetrics field decoded from the Internal metrics endpoint.
     */
    override suspend fun snapshotMetrics(
        indexDescriptor: IndexDescriptor,
        snapshot: Snapshot
    ): SnapshotIndexMetricsData {
        val request = IndexingAPI.Internal.SnapshotIndexMetrics.Request(
            indexDescriptor = indexDescriptor,
            snapshot = snapshot
        )
        return backoff {
            val response = sendAndGet(IndexingAPI.Internal.SnapshotIndexMetrics, request)
            JSON.Default.parse(IndexingAPI.Internal.SnapshotIndexMetrics.Response.serializer(), response.content!!)
                .snapshotMetrics
        }
    }

    /**
     * An empty path list returns an empty result immediately. No request is sent and the backoff
     * helper is not entered, so the server never receives an empty fetch.
     */
    override suspend fun fetchRaptorNodes(
        indexDescriptor: IndexDescriptor,
        snapshot: Snapshot,
        paths: List<RaptorNodePath>
    ): List<RaptorNode> {
        if (paths.isEmpty()) return emptyList()
        val request = IndexingAPI.Raptor.FetchRaptorNode.Request(
            indexDescriptor = indexDescriptor,
            snapshot = snapshot,
            paths = paths
        )
        return backoff {
            val response = sendAndGet(IndexingAPI.Raptor.FetchRaptorNode, request)
            JSON.Default.parse(IndexingAPI.Raptor.FetchRaptorNode.Response.serializer(), response.content!!).nodes
        }
    }

    /**
     * An empty node list also returns at once without a network call. Otherwise the method returns
     * the nodes decoded from the response, which are not the input list, so callers should use the
     * returned objects. buildVectors is forwarded unchanged.
     */
    override suspend fun storeRaptorNodes(
        indexDescriptor: IndexDescriptor,
        snapshot: Snapshot,
        nodes: List<RaptorNode>,
        buildVectors: Boolean
    ): List<RaptorNode> {
        if (nodes.isEmpty()) return emptyList()
        val request = IndexingAPI.Raptor.StoreRaptorNode.Request(
            indexDescriptor = indexDescriptor,
            snapshot = snapshot,
            nodes = nodes,
            buildVectors = buildVectors
        )
        return backoff {
            val response = sendAndGet(IndexingAPI.Raptor.StoreRaptorNode, request)
            JSON.Default.parse(IndexingAPI.Raptor.StoreRaptorNode.Response.serializer(), response.content!!).nodes
        }
    }

    /**
     * Identifies the clusters to reuse by id only. The result is the notReused id set from the
     * response, which callers must handle themselves.
     */
    override suspend fun reuseClusters(
        indexDescriptor: IndexDescriptor,
        snapshot: Snapshot,
        oldRevision: String,
        clusterIds: Set<String>
    ): Set<String> {
        val request = IndexingAPI.Clusters.ReuseClusters.Request(
            indexDescriptor = indexDescriptor,
            snapshot = snapshot,
            oldRevision = oldRevision,
            clusterIds = clusterIds
        )
        return backoff {
            val response = sendAndGet(IndexingAPI.Clusters.ReuseClusters, request)
            JSON.Default.parse(IndexingAPI.Clusters.ReuseClusters.Response.serializer(), response.content!!)
                .notReused
        }
    }

    /**
     * Same contract as reuseClusters, but it sends the full FileClusterDTO objects instead of ids
     * and calls a different endpoint. It returns the notReused ids.
     */
    override suspend fun tryReuseClusters(
        indexDescriptor: IndexDescriptor,
        snapshot: Snapshot,
        oldRevision: String,
        clusters: Set<FileClusterDTO>
    ): Set<String> {
        val request = IndexingAPI.Clusters.TryReuseClusters.Request(
            indexDescriptor = indexDescriptor,
            snapshot = snapshot,
            oldRevision = oldRevision,
            clusters = clusters
        )
        return backoff {
            val response = sendAndGet(IndexingAPI.Clusters.TryReuseClusters, request)
            JSON.Default.parse(IndexingAPI.Clusters.TryReuseClusters.Response.serializer(), response.content!!)
                .notReused
        }
    }

    /**
     * Returns one IterableWithNext page of clusters, and paging continues through the IterablePage
     * argument.
     */
    override suspend fun getClusters(
        indexDescriptor: IndexDescriptor,
        snapshot: Snapshot,
        page: IterablePage<FileClusterDTO>
    ): IterableWithNext<FileClusterDTO> {
        val request = IndexingAPI.Clusters.GetClusters.Request(
            indexDescriptor = indexDescriptor,
            snapshot = snapshot,
            page = page
        )
        return backoff {
            val response = sendAndGet(IndexingAPI.Clusters.GetClusters, request)
            JSON.Default.parse(IndexingAPI.Clusters.GetClusters.Response.serializer(), response.content!!).clusters
        }
    }

    /**
     * The revision parameter goes into the request's snapshotRevision field, and reschedulePeriod
     * may be null. The response body is ignored.
     */
    override suspend fun scheduleIndexJob(
        repository: RepositoryExtended,
        indexDescriptor: IndexDescriptor,
        reschedulePeriod: Int?,
        revision: String?
    ) {
        val request = IndexJobAPI.ScheduleIndexJob.Request(
            repository = repository,
            indexDescriptor = indexDescriptor,
            reschedulePeriod = reschedulePeriod,
            snapshotRevision = revision
        )
        backoff {
            sendAndGet(IndexJobAPI.ScheduleIndexJob, request)
        }
    }

    /**
     * Returns the response's nullable job field, so null means the server handed out no job for
     * this indexVersion.
     */
    override suspend fun claimNextIndexJob(indexVersion: Int): IndexJob? {
        val request = IndexJobAPI.ClaimNextIndexJob.Request(indexVersion = indexVersion)
        return backoff {
            val response = sendAndGet(IndexJobAPI.ClaimNextIndexJob, request)
            JSON.Default.parse(IndexJobAPI.ClaimNextIndexJob.Response.serializer(), response.content!!).job
        }
    }

    /**
     * revision is sent as snapshotRevision, matching the field used by scheduleIndexJob. Nothing
     * is returned.
     */
    override suspend fun initializeIndexJob(jobId: UInt, revision: String) {
        val request = IndexJobAPI.InitializeIndexJob.Request(jobId = jobId, snapshotRevision = revision)
        backoff {
            sendAndGet(IndexJobAPI.InitializeIndexJob, request)
        }
    }

    /**
     * Sends only the job id, and no response content is read back.
     */
    override suspend fun keepAliveIndexJob(jobId: UInt) {
        val request = IndexJobAPI.KeepAliveIndexJob.Request(jobId = jobId)
        backoff {
            sendAndGet(IndexJobAPI.KeepAliveIndexJob, request)
        }
    }

    /**
     * success is nullable and is forwarded as-is, so null, true and false are three distinct
     * values in the request.
     */
    override suspend fun completeIndexJob(jobId: UInt, success: Boolean?) {
        val request = IndexJobAPI.CompleteIndexJob.Request(jobId = jobId, success = success)
        backoff {
            sendAndGet(IndexJobAPI.CompleteIndexJob, request)
        }
    }

    /**
     * The request body is Unit because this endpoint takes no parameters.
     */
    override suspend fun resetStaleIndexJobs() {
        backoff {
            sendAndGet(IndexJobAPI.ResetStaleIndexJobs, Unit)
        }
    }

    /**
     * Every filter, along with orderBy, is nullable and forwarded unchanged. The jobs page wrapper
     * is returned.
     */
    override suspend fun listIndexJobs(
        page: IterablePage<UInt>,
        searchQuery: String?,
        descriptor: IndexDescriptor?,
        status: IndexJobStatus?,
        orderBy: IndexJobOrderBy?
    ): IterableWithNext<IndexJob> {
        val request = IndexJobAPI.ListIndexJobs.Request(
            page = page,
            searchQuery = searchQuery,
            descriptor = descriptor,
            status = status,
            orderBy = orderBy
        )
        return backoff {
            val response = sendAndGet(IndexJobAPI.ListIndexJobs, request)
            JSON.Default.parse(IndexJobAPI.ListIndexJobs.Response.serializer(), response.content!!).jobs
        }
    }

    /**
     * All ids go into one request, so removal is never split into separate calls per id.
     */
    override suspend fun removeIndexJobs(jobIds: List<UInt>) {
        backoff {
            sendAndGet(IndexJobAPI.RemoveIndexJob, IndexJobAPI.RemoveIndexJob.Request(jobIds))
        }
    }

    // Retries the call with exponential backoff only when the client was created with its own backoff
    private suspend fun <T> backoff(backoffBlock: suspend () -> T): T {
        // With the flag set, the block is attempted at most 3 times. A retry happens on any error
        // accepted by restfulRetryOn and on any RuntimeException, including the
        // NullPointerException raised by a missing response content. The delay starts at 1 second
        // and grows exponentially.
        return if (withItsOwnBackoff) {
            withHttpBackoff(
                maxAttempts = 3,
                retryOn = { it.restfulRetryOn() || it is RuntimeException },
                strategy = HttpExponentialRetryStrategy(ClientRetryStrategy.exponential(Duration.seconds(1)))
            ) {
                backoffBlock()
            }
        } else {
            // Without the flag the block runs once, and any exception goes straight to the caller.
            backoffBlock()
        }
    }
}
