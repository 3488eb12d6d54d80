// Stand-in for the outside library ai.grazie.code.indexing.model.search (search requests and results), written from this tree's callers.
package ai.grazie.code.indexing.model.search

import ai.grazie.code.indexing.model.IndexDescriptor
import ai.grazie.code.indexing.model.IndexItemType
import ai.grazie.code.indexing.model.SourcePosition
import ai.grazie.code.indexing.model.snapshot.SnapshotMetadata
import kotlinx.serialization.Serializable

@Serializable
enum class SearchPipelineType { SEARCH_ONLY, RETRIEVE_RERANK }

@Serializable
enum class RerankerConfig { POINTWISE_QWEN }

/** Plain retrieval, or retrieval of [pipeline] candidates then a pointwise or listwise rerank. */
@Serializable
data class SearchPipelineConfig(
    val type: SearchPipelineType,
    val rerankerConfig: RerankerConfig? = null,
    val pipeline: Int,
    val listwiseLLMProfile: String? = null,
) {
    companion object {
        val searchOnly = SearchPipelineConfig(SearchPipelineType.SEARCH_ONLY, pipeline = 0)
    }
}

/** Which snapshot to search (null fields: the latest). */
data class SearchParams(val revision: String? = null, val branch: String? = null)

/** How a search picks its snapshot. */
sealed interface SearchFilter {
    data class RevisionFilter(val revision: String) : SearchFilter
    data class BranchFilter(val branch: String, val strict: Boolean, val defaultBranch: String?) : SearchFilter
}

/** A hit as the server finds it: where, what kind, and its score in [0, 1]. */
@Serializable
data class SearchResultWithType(val sourcePosition: SourcePosition, val type: IndexItemType, val score: Double)

/** A hit with its text; [contentStartLine] is the 1-based line of the text's first line. */
@Serializable
data class SearchResultWithContent(
    val result: SearchResultWithType,
    val score: Double,
    val content: String? = null,
    val contentStartLine: Int? = null,
)

/** One search step: hits, reranked hits with content (later steps), the index and revision searched, timings. */
@Serializable
data class SearchResponse(
    val res: List<SearchResultWithType>,
    val results: List<SearchResultWithContent>? = null,
    val indexDescriptor: IndexDescriptor,
    val revision: String,
    val timings: Map<String, Long>,
    val isFinished: Boolean? = null,
)

/** A repository of an index with its snapshots. */
@Serializable
data class IndexedRepository(val repository: String, val indexDescriptor: IndexDescriptor, val snapshots: List<SnapshotMetadata>)

/** A repository of one index, as the descriptor-keyed listing returns it. */
@Serializable
data class IndexedRepositoryAggregated(val repository: String, val snapshots: List<SnapshotMetadata>)

@Serializable
data class DependencyId(val packageType: String, val name: String, val version: String)

@Serializable
data class RepositoryDependencies(val repository: String, val dependencies: List<DependencyId>)

@Serializable
data class SearchDependenciesResponse(val res: List<SearchResultWithType>)
