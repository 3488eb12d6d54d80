/*
 * Prints a side-by-side table of median per-session metrics for sessions without and with Embark,
 * plus a colored delta column. Each metric is reduced to a median by MetricsOverview helpers,
 * widened to Long, then handed to the private row printer with a value formatter and a delta
 * formatter.
 */
package ai.grazie.indexing.code.cli.command.metrics

import ai.grazie.indexing.trajectory.Phase
import ai.grazie.indexing.code.cli.command.metrics.model.SessionSummary
import ai.grazie.indexing.code.cli.view.ViewContext
import ai.grazie.indexing.code.cli.view.bold
import ai.grazie.indexing.code.cli.view.br
import ai.grazie.indexing.code.cli.view.newline
import ai.grazie.indexing.code.cli.view.text

/** Session profile block — median duration/calls/edits/files/tokens across sessions, no/with. */
internal fun ViewContext.printSessionProfile(withoutEmbark: List<SessionSummary>, withEmbark: List<SessionSummary>) {
  bold("Session profile — median per session")
  br()

  // header
  text("                    ${"Without Embark".padEnd(36)}  ${"With Embark".padEnd(36)}  Δ (with − without)")
  newline()

  val durN = MetricsOverview.medianLong(withoutEmbark.map { it.durationMs })
  val durE = MetricsOverview.medianLong(withEmbark.map { it.durationMs })
  row("Duration", durN, durE, ::formatDuration, MetricsOverview::formatDelta)

  val callsN = MetricsOverview.medianInt(withoutEmbark.map { it.toolCalls })
  val callsE = MetricsOverview.medianInt(withEmbark.map { it.toolCalls })
  row("Tool calls", callsN.toLong(), callsE.toLong(), { it.toString() }, MetricsOverview::formatCountDelta)

  // Sessions with no Editing entry count as zero edits, so they still take part in the median.
  val editsN = MetricsOverview.medianInt(withoutEmbark.map { it.phaseToolCalls[Phase.Editing] ?: 0 })
  val editsE = MetricsOverview.medianInt(withEmbark.map { it.phaseToolCalls[Phase.Editing] ?: 0 })
  row("Edits", editsN.toLong(), editsE.toLong(), { it.toString() }, MetricsOverview::formatCountDelta)

  val filesN = MetricsOverview.medianInt(withoutEmbark.map { it.filesTouched })
  val filesE = MetricsOverview.medianInt(withEmbark.map { it.filesTouched })
  row("Files touched", filesN.toLong(), filesE.toLong(), { it.toString() }, MetricsOverview::formatCountDelta)

  val tokN = MetricsOverview.medianLong(withoutEmbark.map { it.tokens.totalBilled })
  val tokE = MetricsOverview.medianLong(withEmbark.map { it.tokens.totalBilled })
  row("Tokens", tokN, tokE, ::formatTokens, MetricsOverview::formatTokenDelta)

  newline()
}

private fun ViewContext.row(
  label: String,
  valN: Long,
  valE: Long,
  fmt: (Long) -> String,
  deltaFmt: (Long, Long) -> String,
) {
  // A zero median prints as a dash, but the delta formatter below still receives the raw zero.
  val cellN = if (valN == 0L) "—" else fmt(valN)
  val cellE = if (valE == 0L) "—" else fmt(valE)
  text("  ${label.padEnd(16)}  ${cellN.padEnd(36)}  ${cellE.padEnd(36)}  ")
  // Delta is with minus without: medians of 8 and 12 tool calls give deltaColor(4).
  text(deltaFmt(valE, valN), MetricsOverview.deltaColor(valE - valN))
  newline()
}
