/*
 * Pairs a stored chunk with its similarity score for one search hit.
 */
package ai.grazie.indexing.storage.model

public data class SearchResultItem(
    val item: StoredChunk,
    val similarity: Double,
)
