/*
 * Lifecycle marker for a cluster, with started and completed states.
 */
package ai.grazie.indexing.storage.model

public enum class ClusterStatus {
    STARTED,
    COMPLETED,
}
