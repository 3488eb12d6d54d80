/*
 * Prints a per-phase table comparing median duration and median tool calls between sessions
 * without and with Embark, followed by a coloured duration difference. Phases follow the fixed
 * order in MetricsOverview.
 */
package ai.grazie.indexing.code.cli.command.metrics

import ai.grazie.indexing.code.cli.command.metrics.model.SessionSummary
import ai.grazie.indexing.code.cli.view.ViewContext
import ai.grazie.indexing.code.cli.view.bold
import ai.grazie.indexing.code.cli.view.br
import ai.grazie.indexing.code.cli.view.newline
import ai.grazie.indexing.code.cli.view.text

internal fun ViewContext.renderCohortPhases(
    withEmbark: List<SessionSummary>, withoutEmbark: List<SessionSummary>,
) {
    val nE = withEmbark.size
    val nN = withoutEmbark.size
    bold("Time per phase — median per session")
    br()
    text("              ${("Without Embark (n=$nN)").padEnd(36)}  ${("With Embark (n=$nE)").padEnd(36)}  Δ (with − without)")
    newline()
    for (phase in MetricsOverview.PHASE_ORDER) {
        // A session with no entry for a phase counts as zero, so it stays in the median instead of
        // being skipped.
        val medDurE = MetricsOverview.medianLong(withEmbark.map { it.phaseDurationsMs[phase] ?: 0L })
        val medDurN = MetricsOverview.medianLong(withoutEmbark.map { it.phaseDurationsMs[phase] ?: 0L })
        val medCallsE = MetricsOverview.medianInt(withEmbark.map { it.phaseToolCalls[phase] ?: 0 })
        val medCallsN = MetricsOverview.medianInt(withoutEmbark.map { it.phaseToolCalls[phase] ?: 0 })
        // A phase is left out only when all four medians are zero.
        if (medDurE == 0L && medDurN == 0L && medCallsE == 0 && medCallsN == 0) continue
        val cellN = MetricsOverview.formatCohortCell(medDurN, medCallsN).padEnd(36)
        val cellE = MetricsOverview.formatCohortCell(medDurE, medCallsE).padEnd(36)
        text("  ${phase.name.padEnd(10)}  $cellN  $cellE  ")
        // The colour comes from with minus without, so medians of 40000 and 55000 ms give −15000.
        text(MetricsOverview.formatDelta(medDurE, medDurN), MetricsOverview.deltaColor(medDurE - medDurN))
        newline()
    }
}
