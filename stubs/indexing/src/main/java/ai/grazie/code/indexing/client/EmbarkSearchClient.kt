// Stand-in for the outside library ai.grazie.code.indexing.client (repository search), written from this tree's callers.
package ai.grazie.code.indexing.client

import ai.grazie.api.gateway.client.SuspendableAPIGatewayClient
import ai.grazie.code.indexing.advsearch.snippets.DocumentProviderSnippetProvider
import ai.grazie.code.indexing.model.IndexAlias
import ai.grazie.code.indexing.model.client.StableSearchClient
import ai.grazie.code.indexing.model.repository.RepositoryIdProvider
import ai.grazie.code.indexing.model.search.SearchParams
import ai.grazie.code.indexing.model.search.SearchPipelineConfig
import ai.grazie.code.indexing.model.search.SearchPipelineType
import ai.grazie.code.indexing.model.search.SearchResultWithContent
import ai.grazie.code.indexing.model.search.SearchResultWithType

/**
 * Searches the repository of [repositoryIdProvider] through [searchClient] and fills each hit's text from the local
 * files ([fileSystemContentProvider]) as they are at the searched revision.
 */
class EmbarkSearchClient(
    private val apiGatewayClient: SuspendableAPIGatewayClient,
    private val repositoryIdProvider: RepositoryIdProvider,
    private val fileSystemContentProvider: DocumentProviderSnippetProvider,
    private val searchPipelineConfig: SearchPipelineConfig,
    private val searchClient: StableSearchClient = SuspendableAPIGatewayClient.EmbArk(apiGatewayClient).search(),
) {
    /** One request of a search and the server's timings (ms) for it. */
    data class TraceStep(val step: String, val timings: Map<String, Long>)

    /** The hits, best first; one trace step `HTTP_CALL_n` per request; the hits before rerank (null when none ran). */
    data class AggregatedSearchResult(
        val results: List<SearchResultWithContent>,
        val trace: List<TraceStep>?,
        val candidatesBeforeRerank: List<SearchResultWithContent>?,
    )

    /**
     * Step 0 retrieves (the pipeline's candidate count when it reranks); the hits get their content; while the pipeline is
     * not finished, the next step sends those candidates back to be reranked, on the revision step 0 searched.
     */
    suspend fun search(
        indexAlias: IndexAlias,
        query: String,
        topResultsCount: Int,
        pathFilter: String?,
        params: SearchParams,
        enableRemoteLogging: Boolean,
        minBlockSimilarity: Double,
    ): AggregatedSearchResult {
        val repository = repositoryIdProvider.repositoryId()
        val reranks = searchPipelineConfig.type == SearchPipelineType.RETRIEVE_RERANK
        val trace = mutableListOf<TraceStep>()
        var response = searchClient.search(
            indexAlias, query, repository, params.revision, params.branch, if (reranks) searchPipelineConfig.pipeline else topResultsCount,
            minBlockSimilarity, pathFilter, enableRemoteLogging, searchPipelineConfig, 0, null,
        )
        trace += TraceStep("HTTP_CALL_0", response.timings)
        val revision = response.revision
        val candidates = response.res.map { withContent(it, revision) }
        var results = candidates
        while (reranks && response.isFinished != true) {
            val step = trace.size
            response = searchClient.search(
                indexAlias, query, repository, revision, params.branch, topResultsCount, minBlockSimilarity, pathFilter,
                enableRemoteLogging, searchPipelineConfig, step, candidates,
            )
            trace += TraceStep("HTTP_CALL_$step", response.timings)
            val byPosition = candidates.associateBy { it.result.sourcePosition }
            results = response.results ?: response.res.map { hit ->
                byPosition[hit.sourcePosition]?.copy(result = hit, score = hit.score) ?: withContent(hit, revision)
            }
        }
        return AggregatedSearchResult(results.take(topResultsCount), trace, candidates.takeIf { trace.size > 1 })
    }

    private suspend fun withContent(hit: SearchResultWithType, revision: String): SearchResultWithContent {
        val snippet = fileSystemContentProvider.snippet(hit.sourcePosition, revision)
        return SearchResultWithContent(hit, hit.score, snippet?.text, snippet?.startLine)
    }
}
