// Stand-in for the indexing server behind the API gateway: every endpoint of IndexingAPI, SearchAPI and IndexJobAPI
// that 004_server's client calls, with all indices, snapshots, chunks and index jobs kept in memory.
package ai.grazie.indexing.stubs.server

import ai.grazie.client.common.SuspendableHTTPClient
import ai.grazie.code.indexing.model.IndexDescriptor
import ai.grazie.code.indexing.model.ProductionIndices
import ai.grazie.code.indexing.model.cluster.FileClusterDTO
import ai.grazie.code.indexing.model.cluster.StoreClustersResult
import ai.grazie.code.indexing.model.commit.CommitItemToIndex
import ai.grazie.code.indexing.model.index.StoredIndex
import ai.grazie.code.indexing.model.indexJob.IndexJob
import ai.grazie.code.indexing.model.indexJob.IndexJobOrderBy
import ai.grazie.code.indexing.model.indexJob.IndexJobStatus
import ai.grazie.code.indexing.model.metrics.IndexingDataStats
import ai.grazie.code.indexing.model.metrics.SnapshotIndexMetricsData
import ai.grazie.code.indexing.model.raptor.RaptorNode
import ai.grazie.code.indexing.model.raptor.RaptorNodePath
import ai.grazie.code.indexing.model.search.DependencyId
import ai.grazie.code.indexing.model.search.IndexedRepositoryAggregated
import ai.grazie.code.indexing.model.search.SearchDependenciesResponse
import ai.grazie.code.indexing.model.search.SearchFilter
import ai.grazie.code.indexing.model.search.SearchPipelineConfig
import ai.grazie.code.indexing.model.search.SearchPipelineType
import ai.grazie.code.indexing.model.search.SearchResponse
import ai.grazie.code.indexing.model.search.SearchResultWithContent
import ai.grazie.code.indexing.model.search.SearchResultWithType
import ai.grazie.code.indexing.model.snapshot.Snapshot
import ai.grazie.code.indexing.model.snapshot.SnapshotMetadata
import ai.grazie.indexing.server.api.IndexJobAPI
import ai.grazie.indexing.server.api.IndexingAPI
import ai.grazie.indexing.server.api.SearchAPI
import ai.grazie.indexing.storage.model.ClusterStatus
import ai.grazie.indexing.storage.model.SearchResultItem
import ai.grazie.indexing.storage.model.SnapshotMatching
import ai.grazie.indexing.storage.model.SnapshotStatus
import ai.grazie.indexing.storage.model.StoredChunk
import ai.grazie.indexing.storage.model.VectorId
import ai.grazie.model.cloud.TypeInfo
import ai.grazie.model.cloud.TypedApi
import ai.grazie.model.cloud.UnitTypedApi
import ai.grazie.model.cloud.paging.IterableWithNext
import ai.grazie.utils.json.JSON
import ai.grazie.utils.mpp.time.Timestamp
import com.sun.net.httpserver.Headers
import kotlinx.serialization.KSerializer
import kotlinx.serialization.serializer

private class StoredCluster(val dto: FileClusterDTO, var status: ClusterStatus, val chunks: MutableList<StoredChunk> = mutableListOf())

private class StoredSnapshot(val meta: SnapshotMetadata, var status: SnapshotStatus = SnapshotStatus.STARTED) {
    val clusters = linkedMapOf<String, StoredCluster>()
    val commits = mutableListOf<CommitItemToIndex>()
    val raptorNodes = linkedMapOf<RaptorNodePath, RaptorNode>()
    val chunks get() = clusters.values.flatMap { it.chunks }
}

/**
 * The indices are fixed at start, one per production alias in version 1. Each holds, per repository, its snapshots
 * in the order stored (listed latest first); a snapshot holds its clusters with their chunks. A search scores each
 * stored chunk by the share of the query's terms its text contains.
 */
class IndexingService {
    private val indices = ProductionIndices.all.associate { IndexDescriptor(it, 1) to linkedMapOf<String, MutableList<StoredSnapshot>>() }
    private val jobs = linkedMapOf<UInt, IndexJob>()
    private val jobAliveAt = mutableMapOf<UInt, Long>()
    private val defaultBranches = mutableMapOf<String, String>()
    private val searchedDependencies = mutableListOf<Pair<DependencyId, Long>>()
    private var lastVector = 0uL
    private var lastJob = 0u

    // An unknown index or repository is a 404 without a description, which the CLI reports as "Repository or index not found".
    private fun index(d: IndexDescriptor) = indices[d] ?: throw HttpError(404, "")

    /** The repository's snapshots in [d]; 404 when no index has ever held the repository. */
    private fun snapshots(d: IndexDescriptor, repo: String): List<StoredSnapshot> {
        val index = index(d)
        if (indices.values.none { repo in it }) throw HttpError(404, "")
        return index[repo].orEmpty()
    }

    private fun completed(d: IndexDescriptor, repo: String) =
        snapshots(d, repo).filter { it.status == SnapshotStatus.COMPLETED }.asReversed().map { it.meta }

    private fun snapshot(d: IndexDescriptor, s: Snapshot) =
        snapshots(d, s.repo).find { it.meta.snapshot.asSnapshot() == s } ?: throw HttpError(404, "Unknown snapshot ${s.repo}@${s.rev}")

    private fun job(id: UInt) = jobs[id] ?: throw HttpError(404, "Unknown index job $id")

    private fun reuse(d: IndexDescriptor, s: Snapshot, oldRevision: String, ids: Collection<String>, same: (FileClusterDTO) -> Boolean): Set<String> {
        val old = snapshot(d, Snapshot(s.repo, oldRevision))
        val new = snapshot(d, s)
        return ids.filterTo(linkedSetOf()) { id ->
            val cluster = old.clusters[id]?.takeIf { it.status == ClusterStatus.COMPLETED && same(it.dto) } ?: return@filterTo true
            new.clusters[id] = StoredCluster(cluster.dto, cluster.status, cluster.chunks.toMutableList())
            false
        }
    }

    private fun terms(text: String) = text.lowercase().split(Regex("\\W+")).filter { it.isNotEmpty() }.distinct()

    private fun score(terms: List<String>, text: String?): Double =
        if (terms.isEmpty() || text == null) 0.0 else text.lowercase().let { t -> terms.count { it in t }.toDouble() / terms.size }

    /**
     * One search step on [snap]. Step 0 retrieves: the best chunks under [pathFilter] with a score of at least
     * [minScore], as many as the rerank pipeline asks for, else [maxResults]. A later step of a rerank pipeline
     * scores the candidates it is sent by their content and keeps the best [maxResults].
     */
    private fun search(
        snap: StoredSnapshot, text: String, maxResults: Int, minScore: Double, pathFilter: String?,
        pipeline: SearchPipelineConfig, step: Int, candidates: List<SearchResultWithContent>?,
    ): Pair<List<SearchResultWithContent>?, List<SearchResultWithType>> {
        val terms = terms(text)
        val reranks = pipeline.type == SearchPipelineType.RETRIEVE_RERANK
        if (reranks && step > 0) {
            val reranked = candidates.orEmpty().map { it.copy(score = it.content?.let { c -> score(terms, c) } ?: it.score) }
                .sortedByDescending { it.score }.take(maxResults)
            return reranked to reranked.map { it.result.copy(score = it.score) }
        }
        val prefix = pathFilter?.trimEnd('/')?.plus("/")
        return null to snap.chunks.asSequence()
            .filter { prefix == null || it.pos.relativePath == pathFilter || it.pos.relativePath.startsWith(prefix) }
            .map { SearchResultItem(it, score(terms, it.text)) }
            .filter { it.similarity > 0 && it.similarity >= minScore }
            .sortedByDescending { it.similarity }
            .take(if (reranks) maxOf(pipeline.pipeline, maxResults) else maxResults)
            .map { SearchResultWithType(it.item.pos, it.item.type, it.similarity) }.toList()
    }

    val routes: List<Route> = listOf(
        get(SearchAPI.Descriptor.GetIndexDescriptors) { SearchAPI.Descriptor.GetIndexDescriptors.Response(indices.keys) },
        post(IndexingAPI.Snapshots.GetSnapshots) { r ->
            val all = snapshots(r.indexDescriptor, r.repository).asReversed().map { it.meta }
                .filter { m -> (m.branches + m.revision).any { it.contains(r.query.orEmpty(), ignoreCase = true) } }
            IndexingAPI.Snapshots.GetSnapshots.Response(r.snapshots?.let { page(all, it.startAfter, it.limit) { m -> m.revision }.values } ?: all)
        },
        post(IndexingAPI.Snapshots.GetCompletedSnapshots) { r ->
            IndexingAPI.Snapshots.GetCompletedSnapshots.Response(completed(r.indexDescriptor, r.repository))
        },
        post(IndexingAPI.Snapshots.StoreSnapshot) { r ->
            val list = index(r.indexDescriptor).getOrPut(r.snapshot.repo) { mutableListOf() }
            val existing = list.find { it.meta.snapshot.asSnapshot() == r.snapshot.asSnapshot() }
            // A completed snapshot needs no processing; an unfinished one starts over.
            if (existing?.status == SnapshotStatus.COMPLETED) return@post IndexingAPI.Snapshots.StoreSnapshot.Response(false)
            list.remove(existing)
            list += StoredSnapshot(SnapshotMetadata(r.snapshot, Timestamp(System.currentTimeMillis()), r.clusters, r.snapshotSizeInfo?.totalSizeKB ?: 0))
            IndexingAPI.Snapshots.StoreSnapshot.Response(true)
        },
        post(IndexingAPI.Snapshots.FinalizeSnapshot) { r -> snapshot(r.indexDescriptor, r.snapshot).status = SnapshotStatus.COMPLETED },
        post(IndexingAPI.Snapshots.AwaitSnapshotCompleteness) { r ->
            // 503 is retried by the client until the snapshot is finalized.
            if (snapshot(r.indexDescriptor, r.snapshot).status != SnapshotStatus.COMPLETED) throw HttpError(503, "Snapshot ${r.snapshot.rev} is not complete yet")
        },
        post(IndexingAPI.Snapshots.IndexCommitChunks) { r ->
            snapshot(r.indexDescriptor, r.snapshot).commits += r.data
            IndexingAPI.Snapshots.IndexCommitChunks.Response(StoredIndex(0, emptyList()))
        },
        post(IndexingAPI.Snapshots.IndexChunks) { r ->
            val cluster = snapshot(r.indexDescriptor, r.snapshot).clusters
                .getOrPut(r.clusterId) { StoredCluster(FileClusterDTO(r.clusterId, emptyList()), ClusterStatus.STARTED) }
            cluster.chunks += r.data.map { StoredChunk(it.position, it.type, VectorId(++lastVector), it.content) }
            IndexingAPI.Snapshots.IndexChunks.Response(StoredIndex(0, r.data.take(10).map { it.position }))
        },
        post(IndexingAPI.Clusters.StoreClusters) { r ->
            val clusters = snapshot(r.indexDescriptor, r.snapshot).clusters
            val added = r.clusters.filter { it.id !in clusters }.onEach { clusters[it.id] = StoredCluster(it, ClusterStatus.STARTED) }
            IndexingAPI.Clusters.StoreClusters.Response(StoreClustersResult(added.size))
        },
        post(IndexingAPI.Clusters.FinalizeClusters) { r ->
            val clusters = snapshot(r.indexDescriptor, r.snapshot).clusters
            r.clusters.forEach { clusters[it.id]?.status = ClusterStatus.COMPLETED }
        },
        post(IndexingAPI.Clusters.ReuseClusters) { r ->
            IndexingAPI.Clusters.ReuseClusters.Response(reuse(r.indexDescriptor, r.snapshot, r.oldRevision, r.clusterIds) { true })
        },
        post(IndexingAPI.Clusters.TryReuseClusters) { r ->
            IndexingAPI.Clusters.TryReuseClusters.Response(reuse(r.indexDescriptor, r.snapshot, r.oldRevision, r.clusters.map { it.id }) { it in r.clusters })
        },
        post(IndexingAPI.Clusters.GetClusters) { r ->
            val clusters = snapshot(r.indexDescriptor, r.snapshot).clusters.values.map { it.dto }.sortedBy { it.id }
            IndexingAPI.Clusters.GetClusters.Response(page(clusters, r.page.startAfter?.id, r.page.limit) { it.id })
        },
        post(IndexingAPI.Internal.RemoveSnapshot) { r -> index(r.indexDescriptor)[r.snapshot.repo]?.remove(snapshot(r.indexDescriptor, r.snapshot)) },
        post(IndexingAPI.Internal.ResetIndexDescriptor) { r -> index(r.indexDescriptor).clear() },
        post(IndexingAPI.Internal.SnapshotIndexMetrics) { r ->
            val snap = snapshot(r.indexDescriptor, r.snapshot)
            val chunks = snap.chunks
            IndexingAPI.Internal.SnapshotIndexMetrics.Response(SnapshotIndexMetricsData(
                storageSize = chunks.sumOf { it.text.orEmpty().encodeToByteArray().size.toLong() },
                vectorCount = chunks.size.toLong(),
                clusterCount = snap.clusters.size.toLong(),
                indexingStats = IndexingDataStats(chunks.map { it.pos.relativePath }.distinct().size.toLong(), chunks.size.toLong()),
            ))
        },
        post(IndexingAPI.Raptor.FetchRaptorNode) { r ->
            val nodes = snapshot(r.indexDescriptor, r.snapshot).raptorNodes
            IndexingAPI.Raptor.FetchRaptorNode.Response(r.paths.mapNotNull { nodes[it] })
        },
        post(IndexingAPI.Raptor.StoreRaptorNode) { r ->
            // There are no vectors here, so buildVectors changes nothing.
            val nodes = snapshot(r.indexDescriptor, r.snapshot).raptorNodes
            r.nodes.forEach { nodes[it.path] = it }
            IndexingAPI.Raptor.StoreRaptorNode.Response(r.nodes)
        },
        post(SearchAPI.GetRepositories) { r ->
            val repos = index(r.indexDescriptor).filterValues { l -> l.any { it.status == SnapshotStatus.COMPLETED } }.keys.sorted()
                .filter { it.contains(r.query.orEmpty(), ignoreCase = true) }
            val found = page(repos, r.repos.startAfter, r.repos.limit) { it }
            SearchAPI.GetRepositories.Response(IterableWithNext(found.values.map { IndexedRepositoryAggregated(it, completed(r.indexDescriptor, it)) }, found.hasNext))
        },
        post(SearchAPI.SearchByDescriptor) { r ->
            val snap = snapshot(r.indexDescriptor, r.snapshot)
            val (_, res) = search(snap, r.text, r.maxResults, r.minScore, r.pathFilter, r.pipelineConfig, r.step, r.candidatesWithContent)
            SearchAPI.SearchByDescriptor.Response(res, r.pipelineConfig.type != SearchPipelineType.RETRIEVE_RERANK || r.step > 0)
        },
        post(SearchAPI.Search) { r ->
            val d = indices.keys.first { it.alias == r.indexAlias }
            val filter = r.revision?.let { SearchFilter.RevisionFilter(it) }
                ?: r.branch?.let { SearchFilter.BranchFilter(it, strict = false, defaultBranch = defaultBranches[r.repository]) }
            val meta = SnapshotMatching.resolve(completed(d, r.repository), filter)
                ?: throw HttpError(404, "")
            val started = System.currentTimeMillis()
            val (results, res) = search(snapshot(d, meta.snapshot.asSnapshot()), r.text, r.maxResults, r.minScore, r.pathFilter, r.pipelineConfig, r.step, r.candidatesWithContent)
            val finished = r.pipelineConfig.type != SearchPipelineType.RETRIEVE_RERANK || r.step > 0
            SearchAPI.Search.Response(SearchResponse(res, results, d, meta.revision, mapOf("step${r.step}" to System.currentTimeMillis() - started), finished))
        },
        post(SearchAPI.SearchDependencies) { r ->
            // No endpoint indexes dependencies, so every searched one is recorded as missing.
            searchedDependencies += r.dependencies.map { it to System.currentTimeMillis() }
            SearchDependenciesResponse(emptyList())
        },
        post(SearchAPI.Dependency.MissingDependencies) { r ->
            val since = System.currentTimeMillis() - r.days * 86_400_000L
            val counts = searchedDependencies.filter { it.second >= since }.groupingBy { it.first }.eachCount()
            SearchAPI.Dependency.MissingDependencies.Response(counts.entries.sortedByDescending { it.value }.take(r.limit).map { it.key to it.value.toLong() })
        },
        post(SearchAPI.Dependency.GetIndexedDependencies) { SearchAPI.Dependency.GetIndexedDependencies.Response(emptyList()) },
        post(IndexJobAPI.ScheduleIndexJob) { r ->
            index(r.indexDescriptor)
            r.repository.defaultBranch?.let { defaultBranches[r.repository.id] = it }
            val id = ++lastJob
            jobs[id] = IndexJob(id, r.repository.id, r.indexDescriptor, IndexJobStatus.SCHEDULED, r.snapshotRevision)
        },
        post(IndexJobAPI.ClaimNextIndexJob) { r ->
            val next = jobs.values.firstOrNull { it.status == IndexJobStatus.SCHEDULED && it.descriptor.version == r.indexVersion }
            IndexJobAPI.ClaimNextIndexJob.Response(next?.copy(status = IndexJobStatus.RUNNING)?.also { jobs[it.id] = it; jobAliveAt[it.id] = System.currentTimeMillis() })
        },
        post(IndexJobAPI.InitializeIndexJob) { r ->
            jobs[r.jobId] = job(r.jobId).copy(revision = r.snapshotRevision)
            jobAliveAt[r.jobId] = System.currentTimeMillis()
        },
        post(IndexJobAPI.KeepAliveIndexJob) { r -> job(r.jobId); jobAliveAt[r.jobId] = System.currentTimeMillis() },
        post(IndexJobAPI.CompleteIndexJob) { r ->
            jobs[r.jobId] = job(r.jobId).copy(status = if (r.success == false) IndexJobStatus.FAILED else IndexJobStatus.COMPLETED)
        },
        post(IndexJobAPI.ResetStaleIndexJobs) {
            // A running job that has not been kept alive for a minute goes back to the queue.
            val staleBefore = System.currentTimeMillis() - 60_000
            jobs.replaceAll { id, job ->
                if (job.status == IndexJobStatus.RUNNING && jobAliveAt.getValue(id) < staleBefore) job.copy(status = IndexJobStatus.SCHEDULED) else job
            }
        },
        post(IndexJobAPI.ListIndexJobs) { r ->
            val found = jobs.values.filter {
                it.repository.contains(r.searchQuery.orEmpty(), ignoreCase = true) &&
                    (r.descriptor == null || it.descriptor == r.descriptor) && (r.status == null || it.status == r.status)
            }.let { if (r.orderBy == IndexJobOrderBy.STATUS) it.sortedBy { job -> job.status } else it }
            IndexJobAPI.ListIndexJobs.Response(page(found, r.page.startAfter, r.page.limit) { it.id })
        },
        post(IndexJobAPI.RemoveIndexJob) { r -> r.jobIds.forEach { jobs.remove(it); jobAliveAt.remove(it) } },
    )
}

/** The [limit] items after the one whose key is [startAfter] (null: from the first). */
private fun <T, K> page(items: List<T>, startAfter: K?, limit: Int, key: (T) -> K): IterableWithNext<T> {
    val rest = if (startAfter == null) items else items.dropWhile { key(it) != startAfter }.drop(1)
    return IterableWithNext(rest.take(limit), rest.size > limit)
}

private fun authorize(headers: Headers) {
    val tokens = listOf(SuspendableHTTPClient.WithV5.SERVICE_TOKEN_HEADER, SuspendableHTTPClient.WithV5.JWT_HEADER)
    // Any non-empty service token or JWT passes, because neither is verified, whereas the real
    // gateway checks the credentials it is sent.
    if (tokens.all { headers.getFirst(it).isNullOrEmpty() }) throw HttpError(401, "No credentials")
}

@Suppress("UNCHECKED_CAST")
private fun <T : Any> TypeInfo<T>.serializer() = serializer(type) as KSerializer<T>

private fun <Req : Any, Resp : Any> post(api: TypedApi<Req, Resp>, handle: (Req) -> Resp) =
    Route(api.httpMethod.name.uppercase(), api.path) { headers, body ->
        authorize(headers)
        JSON.Default.bytes(api.responseType.serializer(), handle(JSON.Default.parse(api.requestType.serializer(), body)))
    }

private fun <Resp : Any> get(api: UnitTypedApi<Resp>, handle: () -> Resp) =
    Route(api.httpMethod.name.uppercase(), api.path) { headers, _ -> authorize(headers); JSON.Default.bytes(api.responseType.serializer(), handle()) }
