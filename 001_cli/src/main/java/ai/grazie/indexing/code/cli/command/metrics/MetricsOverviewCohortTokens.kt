/*
 * Prints a table of median billed tokens per phase for sessions without and with Embark, plus the
 * difference between them. Each phase in MetricsOverview.PHASE_ORDER gets its own row. The header
 * and the rows share the same 36-wide column layout.
 */
package ai.grazie.indexing.code.cli.command.metrics

import ai.grazie.indexing.trajectory.Phase
import ai.grazie.indexing.code.cli.command.metrics.model.SessionSummary
import ai.grazie.indexing.code.cli.command.metrics.model.TokenUsage
import ai.grazie.indexing.code.cli.view.ViewContext
import ai.grazie.indexing.code.cli.view.bold
import ai.grazie.indexing.code.cli.view.br
import ai.grazie.indexing.code.cli.view.newline
import ai.grazie.indexing.code.cli.view.text

internal fun renderCohortTokensBody(
    context: ViewContext,
    withEmbark: List<SessionSummary>,
    withoutEmbark: List<SessionSummary>,
) {
    context.br()
    context.bold("Tokens per phase — median per session (total billed)")
    context.br()
    context.text(
        "              " +
            "Without Embark".padEnd(36) +
            "  " +
            "With Embark".padEnd(36) +
            "  " +
            "Δ (with − without)",
    )
    context.newline()

    // Rows follow the PHASE_ORDER order. A phase missing from every session still yields medians
    // of 0 and is dropped below.
    for (phase: Phase in MetricsOverview.PHASE_ORDER) {
        // Sessions without usage for this phase count as an empty TokenUsage.
        val medE = MetricsOverview.medianLong(withEmbark.map { (it.phaseTokens[phase] ?: TokenUsage()).totalBilled })
        val medN = MetricsOverview.medianLong(withoutEmbark.map { (it.phaseTokens[phase] ?: TokenUsage()).totalBilled })
        // A phase is skipped only when both medians are zero. This can happen even if some
        // sessions used it, as long as at least half had none.
        if (medE == 0L && medN == 0L) continue
        // The "without" cell comes first to match the header's column order.
        val cellN = MetricsOverview.formatTokenCell(medN).padEnd(36)
        val cellE = MetricsOverview.formatTokenCell(medE).padEnd(36)
        context.text("  ${phase.name.padEnd(10)}  $cellN  $cellE  ")
        // The sign follows with minus without. For example, medE 1200 and medN 1000 gives +200 and
        // the color for a positive difference.
        context.text(MetricsOverview.formatTokenDelta(medE, medN), MetricsOverview.deltaColor(medE - medN))
        context.newline()
    }
}
