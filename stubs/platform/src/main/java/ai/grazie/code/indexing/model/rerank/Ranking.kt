// Stand-in for the outside library ai.grazie.code.indexing.model.rerank (reranking), written from this tree's callers.
package ai.grazie.code.indexing.model.rerank

import kotlinx.serialization.Serializable

@Serializable
data class RankingRequest(val query: String, val documents: List<String>)

/** One score per document, in request order. */
@Serializable
data class RankingResponse(val scores: List<Double>)
