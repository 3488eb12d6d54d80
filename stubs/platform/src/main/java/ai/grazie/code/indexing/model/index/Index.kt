// Stand-in for the outside library ai.grazie.code.indexing.model.index (chunks to index), written from this tree's callers.
package ai.grazie.code.indexing.model.index

import ai.grazie.code.indexing.model.IndexItemType
import ai.grazie.code.indexing.model.SourcePosition
import kotlinx.serialization.Serializable

/** One chunk to index: where it is, what kind it is and its text. */
@Serializable
data class ItemToIndex(val position: SourcePosition, val type: IndexItemType, val content: String)

/** What a batch stored: the time spent on vectors (ms) and some of the stored chunks. */
@Serializable
data class StoredIndex(val vectorFetchingTime: Long, val chunkSample: List<SourcePosition>)

enum class OptimizationMode { DEFAULT }
