package ai.grazie.indexing.code.cli.command.metrics

import ai.grazie.indexing.code.cli.command.metrics.model.SessionSummary
import ai.grazie.indexing.code.cli.view.ViewContext
import ai.grazie.indexing.code.cli.view.bold
import ai.grazie.indexing.code.cli.view.br
import ai.grazie.indexing.code.cli.view.newline
import ai.grazie.indexing.code.cli.view.text

/**
 * Rate of work per exploring tool call, paired per session. Only sessions
 * that used both Embark and traditional exploring tools are counted. For
 * each such session we sum durations + calls across each side and divide
 * separately:
 *
 * - embarkAvgMs  = Σ embark_duration_ms / Σ embark_calls
 * - tradAvgMs    = Σ traditional_duration_ms / Σ traditional_calls
 *
 * The medians of these per-session rates are then compared, answering:
 * "on average, when you reach for one Embark call, what does the
 * traditional alternative cost in time and call count".
 */
internal fun renderPerCallRates(viewContext: ViewContext, sessions: List<SessionSummary>) {
    viewContext.br()
    viewContext.bold("Per-call rate — sessions using both Embark and traditional Exploring tools")
    viewContext.br()

    // Per-session paired rates. We first compute the two sums per session
    // then derive the rate per session, so the medians downstream see one
    // number per session (not one number per call).
    data class Row(
        val embarkAvgMs: Long,
        val tradAvgMs: Long,
        val embarkCalls: Int,
        val tradCalls: Int
    )

    val rows =
        sessions.mapNotNull { s ->
            var eDur = 0L
            var eCalls = 0
            var tDur = 0L
            var tCalls = 0
            // Only durations drive the loop, so a tool with calls but no recorded duration adds
            // nothing to either side.
            for ((tool, dur) in s.exploringDurationsByToolMs) {
                val calls = s.exploringCallsByTool[tool] ?: 0
                // A tool with no recorded calls is skipped, so its duration never inflates a
                // session's rate.
                if (calls == 0) continue
                // Each tool key lands on exactly one side: Embark if the key matches, traditional
                // otherwise.
                if (MetricsOverview.isEmbarkExplorationKey(tool)) {
                    eDur += dur
                    eCalls += calls
                } else {
                    tDur += dur
                    tCalls += calls
                }
            }
            // Both call counts must be non-zero; this drops unpaired sessions and keeps the
            // divisions below from dividing by zero.
            if (eCalls == 0 || tCalls == 0) null
            else Row((eDur / eCalls), (tDur / tCalls), eCalls, tCalls)
        }

    if (rows.isEmpty()) {
        viewContext.text("  (no sessions used both kinds of exploration tools)")
        viewContext.newline()
        return
    }

    // Integer division truncates each session's rate, e.g. 1000 ms over 3 calls gives 333.
    val medEmbarkRate = MetricsOverview.medianLong(rows.map { it.embarkAvgMs })
    val medTradRate = MetricsOverview.medianLong(rows.map { it.tradAvgMs })
    val medEmbarkCalls = MetricsOverview.medianInt(rows.map { it.embarkCalls })
    val medTradCalls = MetricsOverview.medianInt(rows.map { it.tradCalls })
    // Null when the traditional median is zero, which suppresses the Δ line.
    val ratio = if (medTradRate > 0) medEmbarkRate.toDouble() / medTradRate else null

    viewContext.text("  N paired sessions: ${rows.size}")
    viewContext.newline()

    viewContext.newline()
    viewContext.text("                          Time / call (median across sessions)   Calls / session (median)")
    viewContext.newline()
    // padEnd(37) keeps the call counts under the second header column.
    viewContext.text("  Embark (mcp/CLI)        ${formatDuration(medEmbarkRate).padEnd(37)}  $medEmbarkCalls")
    viewContext.newline()
    viewContext.text("  Traditional             ${formatDuration(medTradRate).padEnd(37)}  $medTradCalls")
    viewContext.newline()
    if (ratio != null) {
        viewContext.newline()
        val sign = if (ratio >= 1) "×" else "÷"
        // The factor is kept at or above one, e.g. a ratio of 0.25 prints "4.0÷ shorter".
        val factor = if (ratio >= 1) ratio else 1.0 / ratio
        val direction = if (ratio >= 1) "longer" else "shorter"
        viewContext.text("  Δ: an Embark call typically takes ${"%.1f".format(factor)}$sign $direction than a traditional one.")
        viewContext.newline()
    }
}
