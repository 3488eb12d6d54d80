// Stand-in for the outside library ai.grazie.code.indexing.model.repository (repositories), written from this tree's callers.
package ai.grazie.code.indexing.model.repository

import ai.grazie.utils.mpp.time.Timestamp
import kotlinx.serialization.Serializable

/** Gives the id of the repository a client works on. */
interface RepositoryIdProvider {
    suspend fun repositoryId(): String
}

@Serializable
data class RepositoryExtended(val id: String, val url: String, val defaultBranch: String? = null)

/** A repository hosted by a version-control provider. */
@Serializable
data class ExternalRepository(val provider: String, val url: String)

@Serializable
data class RepositoryIndexingOverview(val repository: String, val indexedRevision: String?, val lastIndexed: Timestamp?)
