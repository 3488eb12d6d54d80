// Stand-in for the outside library ai.grazie.code.indexing.model.metrics (index metrics), written from this tree's callers.
package ai.grazie.code.indexing.model.metrics

import kotlinx.serialization.Serializable

@Serializable
data class IndexingDataStats(val files: Long, val chunks: Long)

@Serializable
data class SnapshotIndexMetricsData(val storageSize: Long, val vectorCount: Long, val clusterCount: Long, val indexingStats: IndexingDataStats?)
