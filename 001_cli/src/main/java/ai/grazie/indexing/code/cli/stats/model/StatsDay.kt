package ai.grazie.indexing.code.cli.stats.model

import kotlinx.serialization.Serializable

/**
 * One local day of usage events, stored as `stats/<date>.json`; events stay in the order they were
 * recorded.
 */
@Serializable
data class StatsDay(
    val date: String,
    val events: List<StatsEvent> = emptyList(),
)
