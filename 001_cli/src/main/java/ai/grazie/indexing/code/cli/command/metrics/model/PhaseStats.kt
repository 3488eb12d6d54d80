/*
 * Immutable per-phase value: elapsed milliseconds and tool-call count.
 */
package ai.grazie.indexing.code.cli.command.metrics.model

data class PhaseStats(val phase: Phase, val durationMs: Long, val toolCalls: Int)
