/*
 * Totals gathered across many session summaries: summed duration, tokens and Embark usage,
 * per-tool and per-phase maps of counts, durations and errors, and how many sessions made any
 * Embark call.
 */
package ai.grazie.indexing.code.cli.command.metrics

import ai.grazie.indexing.code.cli.command.metrics.model.EmbarkUsage
import ai.grazie.indexing.trajectory.Phase
import ai.grazie.indexing.code.cli.command.metrics.model.TokenUsage

data class AggregatedMetrics(
    val totalDurationMs: Long,
    val tokens: TokenUsage,
    val toolCounts: Map<String, Int>,
    val toolDurationsMs: Map<String, Long>,
    val toolErrors: Map<String, Int>,
    val phaseDurationsMs: Map<Phase, Long>,
    val phaseToolCalls: Map<Phase, Int>,
    val embark: EmbarkUsage,
    /** Sessions that used Embark at least once. */
    val sessionsWithEmbark: Int,
)
