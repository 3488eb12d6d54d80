// Stand-in for the outside library ai.grazie.code.indexing.model.snapshot (snapshots of a repository), written from this tree's callers.
package ai.grazie.code.indexing.model.snapshot

import ai.grazie.utils.mpp.time.Timestamp
import kotlinx.serialization.Serializable

/** A repository id at a revision. */
@Serializable
data class Snapshot(val repo: String, val rev: String)

/** A snapshot with the branches whose head it was when indexed. */
@Serializable
data class SnapshotExtended(val repo: String, val rev: String, val branches: List<String> = emptyList()) {
    fun asSnapshot(): Snapshot = Snapshot(repo, rev)
}

/** A stored snapshot: when it was created, its cluster count and size. */
@Serializable
data class SnapshotMetadata(val snapshot: SnapshotExtended, val createdAt: Timestamp, val clusters: Long, val totalSizeKB: Long) {
    val revision: String get() = snapshot.rev
    val branches: List<String> get() = snapshot.branches
}

@Serializable
data class SnapshotSizeInfo(val totalSizeKB: Long)

@Serializable
data class SnapshotProcessedInfo(val chunks: Long)

enum class SnapshotIndexerType { DEFAULT }
