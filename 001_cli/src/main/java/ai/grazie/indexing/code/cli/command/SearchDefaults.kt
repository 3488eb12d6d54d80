package ai.grazie.indexing.code.cli.command

import ai.grazie.code.indexing.model.ProductionIndices
import ai.grazie.model.llm.profile.OpenAIProfileIDs

/**
 * Centralized default values for search CLI commands.
 */
object SearchDefaults {
    /** Default number of results to request. */
    const val TOP_K = 50

    /** Default minimum relevance score threshold. */
    const val MIN_SCORE = 0.3

    /** Default semantic search index. */
    val INDEX_ALIAS: String = ProductionIndices.CodeBlocks.id

    /**
     * Multiplier for reranker candidate count.
     * Controls how many extra candidates are fetched from search before reranking.
     */
    const val RERANKER_CANDIDATES_MULTIPLIER = 1

    /** LLM profile for 'best' reranker mode (listwise ranking). */
    val BEST_RERANKER_LLM_PROFILE = OpenAIProfileIDs.Chat.GPT5_4_Mini.id
}
