package ai.grazie.indexing.code.cli.command.metrics

/**
 * Per-call rates: average tool-call duration and call counts for embark
 * vs traditional tool calls.
 */
data class Row(
    val embarkAvgMs: Long,
    val tradAvgMs: Long,
    val embarkCalls: Int,
    val tradCalls: Int,
)
