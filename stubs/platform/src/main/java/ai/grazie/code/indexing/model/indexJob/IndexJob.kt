// Stand-in for the outside library ai.grazie.code.indexing.model.indexJob (server-side indexing jobs), written from this tree's callers.
package ai.grazie.code.indexing.model.indexJob

import ai.grazie.code.indexing.model.IndexDescriptor
import kotlinx.serialization.Serializable

@Serializable
data class IndexJob(val id: UInt, val repository: String, val descriptor: IndexDescriptor, val status: IndexJobStatus, val revision: String? = null)

@Serializable
enum class IndexJobStatus { SCHEDULED, RUNNING, COMPLETED, FAILED }

@Serializable
enum class IndexJobOrderBy { ID, STATUS }
