package ai.grazie.indexing.code.cli.command.metrics.model

/**
 * Per-tool aggregate; durationMs may cover fewer calls than count when some durations are not
 * measurable.
 */
public data class ToolStats(
    val name: String,
    val count: Int,
    /** Sum of measurable durations (ms). */
    val durationMs: Long,
    val errorCount: Int,
)
