/*
 * Folds a list of session summaries into one AggregatedMetrics by summing every scalar total and
 * merging each per-tool and per-phase map key by key.
 */
package ai.grazie.indexing.code.cli.command.metrics

import ai.grazie.indexing.code.cli.command.metrics.model.EmbarkUsage
import ai.grazie.indexing.trajectory.Phase
import ai.grazie.indexing.code.cli.command.metrics.model.SessionSummary
import ai.grazie.indexing.code.cli.command.metrics.model.TokenUsage

object Aggregates {
    /**
     * An empty list yields zero duration, a default TokenUsage, EmbarkUsage.EMPTY, empty maps and
     * zero sessionsWithEmbark.
     */
    fun compute(sessions: List<SessionSummary>): AggregatedMetrics {
        var tokens = TokenUsage()
        var totalDuration = 0L
        val tools = HashMap<String, Int>()
        val toolDurations = HashMap<String, Long>()
        val toolErrors = HashMap<String, Int>()
        val phaseDurations = HashMap<Phase, Long>()
        val phaseToolCalls = HashMap<Phase, Int>()
        var embark = EmbarkUsage.EMPTY
        var sessionsWithEmbark = 0
        for (s in sessions) {
            tokens += s.tokens
            totalDuration += s.durationMs
            // merge adds the count to a name already seen and inserts new names as they are, e.g.
            // {read=2} then {read=3, grep=1} gives {read=5, grep=1}.
            for ((n, c) in s.toolCounts) tools.merge(n, c) { a, b -> a + b }
            for ((n, d) in s.toolDurationsMs) toolDurations.merge(n, d) { a, b -> a + b }
            for ((n, e) in s.toolErrors) toolErrors.merge(n, e) { a, b -> a + b }
            for ((p, d) in s.phaseDurationsMs) phaseDurations.merge(p, d) { a, b -> a + b }
            for ((p, c) in s.phaseToolCalls) phaseToolCalls.merge(p, c) { a, b -> a + b }
            embark += s.embark
            // A session counts once however many Embark calls it made, so this never exceeds the
            // number of sessions.
            if (s.embark.totalCalls > 0) sessionsWithEmbark++
        }
        // The returned maps are the HashMaps built here, handed out through read-only Map types.
        return AggregatedMetrics(
            totalDurationMs = totalDuration,
            tokens = tokens,
            toolCounts = tools,
            toolDurationsMs = toolDurations,
            toolErrors = toolErrors,
            phaseDurationsMs = phaseDurations,
            phaseToolCalls = phaseToolCalls,
            embark = embark,
            sessionsWithEmbark = sessionsWithEmbark,
        )
    }
}
