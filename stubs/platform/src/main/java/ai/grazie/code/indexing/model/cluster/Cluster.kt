// Stand-in for the outside library ai.grazie.code.indexing.model.cluster (file clusters of a snapshot), written from this tree's callers.
package ai.grazie.code.indexing.model.cluster

import kotlinx.serialization.Serializable

/** A group of files of a snapshot that is indexed together. */
@Serializable
data class FileClusterDTO(val id: String, val files: List<String>)

@Serializable
data class StoreClustersResult(val stored: Int)
