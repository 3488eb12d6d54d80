// Stand-in for the outside library ai.grazie.code.indexing.client (repository indexing), written from this tree's callers.
package ai.grazie.code.indexing.client

import ai.grazie.api.gateway.client.SuspendableAPIGatewayClient
import ai.grazie.code.indexing.ce.impl.EmbDocumentProviderImpl
import ai.grazie.code.indexing.ce.impl.EmbFileSystemProviderImpl
import ai.grazie.code.indexing.ce.impl.EmbGitProvidersImpl
import ai.grazie.code.indexing.chunk.EmbarkIndexingClientConfig
import ai.grazie.code.indexing.chunk.lineBlocks
import ai.grazie.code.indexing.core.utils.CombinedIndexingClient
import ai.grazie.code.indexing.core.utils.CombinedSearchClient
import ai.grazie.code.indexing.core.utils.latestDescriptors
import ai.grazie.code.indexing.model.IndexAlias
import ai.grazie.code.indexing.model.IndexItemType
import ai.grazie.code.indexing.model.ProductionIndices
import ai.grazie.code.indexing.model.SourcePosition
import ai.grazie.code.indexing.model.client.IndexingClient
import ai.grazie.code.indexing.model.client.SearchClient
import ai.grazie.code.indexing.model.cluster.FileClusterDTO
import ai.grazie.code.indexing.model.index.ItemToIndex
import ai.grazie.code.indexing.model.index.OptimizationMode
import ai.grazie.code.indexing.model.snapshot.SnapshotExtended
import ai.grazie.code.indexing.model.snapshot.SnapshotIndexerType
import ai.grazie.code.indexing.model.snapshot.SnapshotProcessedInfo
import ai.grazie.code.indexing.model.snapshot.SnapshotSizeInfo
import ai.grazie.code.indexing.vcs.localChanges.GitCleanRevisionFileProvider
import ai.grazie.code.indexing.vcs.localChanges.GitLocalFilesDocumentProvider
import java.nio.file.Path

/** Indexes the HEAD commit of a local git repository into the latest index of [indexAlias]. */
class EmbarkIndexingClient(
    private val indexClient: IndexingClient,
    private val searchClient: SearchClient,
    val indexingClientConfig: EmbarkIndexingClientConfig,
    val indexerType: SnapshotIndexerType,
    val indexAlias: IndexAlias,
    val optimizationMode: OptimizationMode,
) {
    constructor(
        apiGatewayClient: SuspendableAPIGatewayClient,
        indexingClientConfig: EmbarkIndexingClientConfig,
        indexerType: SnapshotIndexerType,
        indexAlias: IndexAlias,
        optimizationMode: OptimizationMode,
    ) : this(
        CombinedIndexingClient(apiGatewayClient.serverUrl, apiGatewayClient.authType, apiGatewayClient.httpClient),
        CombinedSearchClient(apiGatewayClient.serverUrl, apiGatewayClient.authType, apiGatewayClient.httpClient),
        indexingClientConfig, indexerType, indexAlias, optimizationMode,
    )

    /** What [index] did: the revision and branch indexed, with file and chunk counts, or that the revision was already indexed. */
    data class IndexingResult(val revision: String, val branch: String?, val alreadyIndexed: Boolean, val files: Int, val chunks: Int)

    /**
     * Indexes the files git tracks at HEAD in [repositoryRoot] as snapshot (repository [repositoryId], HEAD revision, current branch):
     * stores the snapshot with one cluster per directory, sends each cluster's chunks with their source positions, then
     * finalizes the clusters and the snapshot. Stops after storing when the server already has this snapshot.
     */
    suspend fun index(repositoryRoot: Path, repositoryId: String): IndexingResult {
        val git = EmbGitProvidersImpl()
        val revision = git.text(repositoryRoot, "rev-parse", "--verify", "HEAD^{commit}") ?: error("No commit at HEAD in $repositoryRoot")
        val branch = git.text(repositoryRoot, "symbolic-ref", "--short", "-q", "HEAD")
        val maxFileSize = indexingClientConfig.maxFileSizeKB * 1024L
        // Entries of `ls-tree -l`: "<mode> <type> <object> <size>\t<path>"; symbolic links and submodules are left out.
        val files = git.run(repositoryRoot, "ls-tree", "-r", "-l", "-z", "--full-tree", revision)?.decodeToString()
            ?.split('\u0000')?.filter { it.isNotEmpty() }
            ?.map { it.substringBefore('\t').split(' ').filter(String::isNotEmpty) to it.substringAfter('\t') }
            ?.filter { (meta, _) -> meta[1] == "blob" && meta[0] != "120000" && (meta[3].toLongOrNull() ?: 0) <= maxFileSize }
            ?: error("Cannot list the files of $revision in $repositoryRoot")
        val descriptor = latestDescriptors(searchClient.getIndexDescriptors(), indexAlias).firstOrNull()
            ?: error("The server has no index for alias '${indexAlias.id}'")
        val clusters = files.map { it.second }.groupBy { it.substringBeforeLast('/', "") }
            .map { (dir, paths) -> FileClusterDTO(dir.ifEmpty { "." }, paths) }.toSet()
        val sizeKB = (files.sumOf { it.first[3].toLongOrNull() ?: 0 } + 1023) / 1024
        val snapshot = SnapshotExtended(repositoryId, revision, listOfNotNull(branch))
        if (!indexClient.storeSnapshot(descriptor, snapshot, clusters.size.toLong(), SnapshotSizeInfo(sizeKB))) {
            return IndexingResult(revision, branch, alreadyIndexed = true, files = 0, chunks = 0)
        }
        indexClient.storeClusters(descriptor, snapshot.asSnapshot(), clusters)
        val documentProvider = EmbDocumentProviderImpl()
        val documents = GitLocalFilesDocumentProvider(
            documentProvider, GitCleanRevisionFileProvider(repositoryRoot, EmbFileSystemProviderImpl(), documentProvider),
        )
        var fileCount = 0
        var chunkCount = 0
        for (cluster in clusters) {
            val items = cluster.files.flatMap { path ->
                val text = documents.document(repositoryRoot.resolve(path), path, revision)?.text ?: return@flatMap emptyList()
                chunks(path, text).also { if (it.isNotEmpty()) fileCount++ }
            }
            items.chunked(indexingClientConfig.chunksPerRequest).forEach { indexClient.indexChunks(descriptor, snapshot.asSnapshot(), cluster.id, it) }
            chunkCount += items.size
        }
        indexClient.finalizeClusters(descriptor, snapshot.asSnapshot(), clusters)
        indexClient.finalizeSnapshot(descriptor, snapshot.asSnapshot(), SnapshotProcessedInfo(chunkCount.toLong()))
        return IndexingResult(revision, branch, alreadyIndexed = false, files = fileCount, chunks = chunkCount)
    }

    /** The chunks of one file for the alias: the whole file for files, else its line blocks; none for binary (NUL) text. */
    private fun chunks(path: String, text: String): List<ItemToIndex> = when {
        '\u0000' in text || text.isBlank() -> emptyList()
        indexAlias == ProductionIndices.Files -> listOf(ItemToIndex(SourcePosition(path, 0, text.length), IndexItemType.FILE, text))
        else -> indexingClientConfig.lineBlocks(text).map { range ->
            val type = if (indexAlias == ProductionIndices.Symbols) IndexItemType.SYMBOL else IndexItemType.CODE_BLOCK
            ItemToIndex(SourcePosition(path, range.first, range.last + 1), type, text.substring(range.first, range.last + 1))
        }
    }
}
