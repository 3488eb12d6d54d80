// Stand-in for the outside library ai.grazie.code.indexing.model.commit (commits to index), written from this tree's callers.
package ai.grazie.code.indexing.model.commit

import kotlinx.serialization.Serializable

@Serializable
data class CommitItemToIndex(val revision: String, val message: String)
