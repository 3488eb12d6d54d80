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
