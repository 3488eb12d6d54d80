/*
 * Per-project record of session count, duration, tool calls, tokens and the sessions themselves;
 * data-class equality compares every field, including the sessions list.
 */
package ai.grazie.indexing.code.cli.command.metrics.model

data class ProjectSummary(
    val dirName: String,
    val shortName: String,
    val fullPath: String,
    val sessionCount: Int,
    val totalDurationMs: Long,
    val totalToolCalls: Int,
    val tokens: TokenUsage,
    val lastActive: Long,
    val sessions: List<SessionSummary>,
)
