// Stand-in for the outside library ai.grazie.code.indexing.model.raptor (summary tree nodes), written from this tree's callers.
package ai.grazie.code.indexing.model.raptor

import kotlinx.serialization.Serializable

@Serializable
data class RaptorNodePath(val path: String)

@Serializable
data class RaptorNode(val path: RaptorNodePath, val text: String)
