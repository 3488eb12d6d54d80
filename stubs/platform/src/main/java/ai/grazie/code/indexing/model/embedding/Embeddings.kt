// Stand-in for the outside library ai.grazie.code.indexing.model.embedding (embedding vectors), written from this tree's callers.
package ai.grazie.code.indexing.model.embedding

import kotlinx.serialization.Serializable

/** One vector per input text. */
@Serializable
data class Embeddings(val vectors: List<List<Float>>)
