package ai.grazie.indexing.code.cli.command.metrics.parser

import ai.grazie.indexing.trajectory.Phase

/**
 * A single tool call entry paired with its duration.
 *
 * [durationMs] is null if the duration is unknown.
 */
data class ToolCallRecord(
    val timestampMs: Long,
    val name: String,
    val description: String,   // human-readable one-liner
    val phase: Phase,
    val durationMs: Long?,
    val isError: Boolean,
    val isEmbark: Boolean,
)
