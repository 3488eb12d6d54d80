// Stand-in for the outside library ai.grazie.model.cloud.paging (cursor pages), written from this tree's callers.
package ai.grazie.model.cloud.paging

import kotlinx.serialization.Serializable

/** Asks for at most [limit] items after the cursor [startAfter] (null: from the start). */
@Serializable
data class IterablePage<T>(val startAfter: T?, val limit: Int)

/** One page of items; [hasNext] tells whether items follow the last one. */
@Serializable
data class IterableWithNext<T>(val values: List<T>, val hasNext: Boolean)

/** Asks for at most [limit] items after [startAfter] or before [endBefore]. */
@Serializable
data class NavigablePage<T>(val startAfter: T? = null, val endBefore: T? = null, val limit: Int)

/** One page of items with flags for the pages on either side. */
@Serializable
data class IterableWithNeighbors<T>(val values: List<T>, val hasPrevious: Boolean, val hasNext: Boolean)
