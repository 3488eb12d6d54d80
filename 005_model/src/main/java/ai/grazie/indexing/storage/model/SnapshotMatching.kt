package ai.grazie.indexing.storage.model

import ai.grazie.code.indexing.model.search.SearchFilter
import ai.grazie.code.indexing.model.snapshot.SnapshotMetadata

/**
 * Branch-match rule and snapshot resolution for a search filter.
 */
public object SnapshotMatching {
    /**
     * Matches a snapshot branch (possibly fully-qualified, e.g.
     * "refs/heads/main") against the requested branch (possibly a short name
     * like "main"): an exact case-insensitive match wins, otherwise the
     * shorter name must be the whole trailing path segments of the longer one,
     * case-insensitively, so an unqualified "main" still matches "refs/heads/main"
     * while "bugfix/login" does not match "refs/heads/feature/login".
     */
    public fun branchMatches(stored: String, query: String): Boolean = when {
        stored.equals(query, ignoreCase = true) -> true
        else -> stored.endsWith("/$query", ignoreCase = true) || query.endsWith("/$stored", ignoreCase = true)
    }

    /**
     * Returns the first snapshot, in list order, having any branch that matches; null when none
     * do.
     */
    public fun firstByBranch(snapshots: List<SnapshotMetadata>, branchQuery: String): SnapshotMetadata? =
        snapshots.firstOrNull { meta -> meta.snapshot.branches.any { branchMatches(it, branchQuery) } }

    /**
     * With no filter, the first completed snapshot is used, so list order decides the default.
     */
    public fun resolve(completedSnapshots: List<SnapshotMetadata>, filter: SearchFilter?): SnapshotMetadata? =
        when (filter) {
            null -> completedSnapshots.firstOrNull()
            // A revision filter needs an exact, case-sensitive revision match and has no fallback.
            is SearchFilter.RevisionFilter -> completedSnapshots.firstOrNull { it.snapshot.rev == filter.revision }
            is SearchFilter.BranchFilter -> {
                // Strict mode never substitutes another branch.
                firstByBranch(completedSnapshots, filter.branch)
                    ?: if (filter.strict) null
                    else filter.defaultBranch?.let { firstByBranch(completedSnapshots, it) }
                        ?: completedSnapshots.firstOrNull()
            }
        }
}
