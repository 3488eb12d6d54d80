// Stand-in for the outside library ai.grazie.code.indexing.client (search parameters), written from this tree's callers.
package ai.grazie.code.indexing.client

import ai.grazie.code.indexing.ce.impl.EmbGitProvidersImpl
import ai.grazie.code.indexing.model.search.SearchParams
import java.nio.file.Path

/** Chooses the snapshot a search reads: a revision, a branch, or neither (the latest). */
class SearchParamsResolver(private val gitProviders: EmbGitProvidersImpl) {
    /**
     * [revision] expanded by git in [repositoryRoot] to the full commit id (snapshots match revisions exactly), or kept
     * as given when git cannot expand it there; [branch] as given (the server matches it).
     */
    suspend fun resolve(repositoryRoot: Path, revision: String?, branch: String?): SearchParams = SearchParams(
        revision = revision?.let { gitProviders.text(repositoryRoot, "rev-parse", "--verify", "--quiet", "$it^{commit}") ?: it },
        branch = branch,
    )
}
