package ai.grazie.indexing.code.cli.command

import ai.grazie.code.indexing.model.search.RerankerConfig
import ai.grazie.code.indexing.model.search.SearchPipelineConfig
import ai.grazie.code.indexing.model.search.SearchPipelineType

/**
 * Reranker mode for search commands.
 *
 * - OFF: No reranking, just search results
 * - FAST: LLM pointwise reranking (Qwen)
 * - BEST: LLM listwise reranking (GPT-5.4 Mini)
 */
enum class RerankerMode {
    /** No reranking - 'just search' config */
    OFF,

    /** Fast reranking using pointwise LLM scoring */
    FAST,

    /** Best reranking using listwise LLM scoring */
    BEST;

    /**
     * With the multiplier at 1, the reranker receives exactly topK candidates, e.g. topK 50 gives
     * pipeline 50.
     */
    fun toSearchPipelineConfig(topK: Int): SearchPipelineConfig = when (this) {
        OFF -> SearchPipelineConfig.searchOnly

        FAST -> SearchPipelineConfig(
            type = SearchPipelineType.RETRIEVE_RERANK,
            rerankerConfig = RerankerConfig.POINTWISE_QWEN,
            pipeline = topK * SearchDefaults.RERANKER_CANDIDATES_MULTIPLIER,
        )

        // BEST sets no rerankerConfig; the listwise profile selects the model instead.
        BEST -> SearchPipelineConfig(
            type = SearchPipelineType.RETRIEVE_RERANK,
            pipeline = topK * SearchDefaults.RERANKER_CANDIDATES_MULTIPLIER,
            listwiseLLMProfile = SearchDefaults.BEST_RERANKER_LLM_PROFILE,
        )
    }
}
