package ai.grazie.indexing.storage.model

/**
 * Snapshot lifecycle; every state except STARTED counts as filled.
 */
public enum class SnapshotStatus {
    STARTED,
    COMPLETED,
    DELETED,
    AWAITING_INDEX,
    ;

    /**
     * DELETED and AWAITING_INDEX also count as filled, not only COMPLETED.
     */
    public val isFilled: Boolean get() = this != STARTED
}

/**
 * Anchored pattern: numeric snapshot id, then the rest as the revision, which may itself contain
 * colons.
 */
private val DELETED_REVISION_FORMAT = Regex("^deleted:(\\d+):(.+)$")
public fun deletedRevision(snapshotId: Long, revision: String, revisionMaxLength: Int): String {
    val prefix = "deleted:$snapshotId:"
    // The prefix must leave at least one character for the revision.
    require(prefix.length < revisionMaxLength) {
        "Revision column limit $revisionMaxLength leaves no room for the deleted marker prefix '$prefix'"
    }
    // Truncate the revision so the marked value fits the column limit.
    val maxRevision = revisionMaxLength - prefix.length
    return prefix + revision.take(maxRevision)
}

/**
 * Reverses [deletedRevision] for this snapshot. Returns the original revision
 * only if it was marked for deletion in THIS snapshot; null otherwise (either
 * the deletion happened in another snapshot, or the row was never marked).
 */
public fun originalRevision(storedRevision: String, snapshotId: Long): String? {
    val match = DELETED_REVISION_FORMAT.matchEntire(storedRevision) ?: return null
    val (id, revision) = match.destructured
    // Ids are compared as decimal strings, so leading zeros make the match fail.
    return revision.takeIf { id == snapshotId.toString() }
}
