/*
 * Holds a serializable snapshot of search, indexing and error totals, broken down by day,
 * repository and client type, with recent errors; it computes nothing.
 */
package ai.grazie.indexing.code.cli.stats.model

import kotlinx.serialization.Serializable

/**
 * Average durations are nullable, so a summary can omit an average instead of reporting zero.
 */
@Serializable
data class StatsSummary(
  val totalSearches: Int,
  val semanticSearches: Int,
  val avgSearchDurationMs: Long?,
  val totalIndexings: Int,
  val avgIndexDurationMs: Long?,
  val totalErrors: Int,
  val estimatedTokens: Long,
  val perDay: List<DaySummary>,
  val perRepo: List<RepoSummary>,
  val perClientType: List<ClientTypeSummary>,
  val recentErrors: List<ErrorInfo>
) {
  /**
   * The date is a plain String, so its format is whatever the producer writes.
   */
  @Serializable
  data class DaySummary(
    val date: String,
    val searches: Int,
    val indexings: Int,
    val errors: Int,
    val avgDurationMs: Long?,
    val avgSearchDurationMs: Long?
  )

  @Serializable
  data class RepoSummary(
    val repoUrl: String,
    val searches: Int,
    val indexings: Int,
    val avgSearchDurationMs: Long?,
    val avgIndexDurationMs: Long?
  )

  @Serializable
  data class ClientTypeSummary(
    val clientType: String,
    val searches: Int,
    val indexings: Int
  )

  /**
   * Source is optional and may be null.
   */
  @Serializable
  data class ErrorInfo(
    val timestamp: String,
    val message: String,
    val source: String?
  )
}
