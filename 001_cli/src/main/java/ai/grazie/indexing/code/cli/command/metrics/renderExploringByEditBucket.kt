/*
 * Prints a table comparing Exploring-phase medians of the with-Embark and without-Embark cohorts,
 * grouped by edit-count buckets. MetricsOverview builds the buckets from both cohorts' edit counts
 * pooled together. Each bucket then filters each cohort separately and takes medians of Exploring
 * duration and tool calls. It prints one padded row whose Δ is colored by sign.
 */
package ai.grazie.indexing.code.cli.command.metrics

import ai.grazie.indexing.trajectory.Phase
import ai.grazie.indexing.code.cli.command.metrics.model.SessionSummary
import ai.grazie.indexing.code.cli.view.ViewContext
import ai.grazie.indexing.code.cli.view.bold
import ai.grazie.indexing.code.cli.view.br
import ai.grazie.indexing.code.cli.view.newline
import ai.grazie.indexing.code.cli.view.text

/**
 * For each quartile bucket, list both cohorts and show Δ between their Exploring medians.
 */
internal fun ViewContext.renderExploringByEditBucket(
    withEmbark: List<SessionSummary>,
    withoutEmbark: List<SessionSummary>,
) {
    br()

    // The buckets come from both cohorts pooled, so each cohort's sessions are split on the same
    // edit-count boundaries.
    val allSessions = withEmbark + withoutEmbark
    // A session with no Editing entry counts as 0 edits and is still bucketed.
    val allEditCalls = allSessions.map { it.phaseToolCalls[Phase.Editing] ?: 0 }
    val buckets = MetricsOverview.buildEditBuckets(allEditCalls)

    bold("Exploring by edit count (quartile buckets)")
    br()

    text(
        "  ${"Edits".padEnd(10)}  ${"n (without/with)".padEnd(20)}  ${"Without".padEnd(36)}  ${"With".padEnd(36)}  Δ",
    )
    newline()

    for (bucket in buckets) {
        val bN = withoutEmbark.filter { bucket.contains(it.phaseToolCalls[Phase.Editing] ?: 0) }
        val bE = withEmbark.filter { bucket.contains(it.phaseToolCalls[Phase.Editing] ?: 0) }

        // A missing Exploring duration counts as 0 ms, so it lowers the median rather than being
        // skipped.
        val medN = MetricsOverview.medianLong(bN.map { it.phaseDurationsMs[Phase.Exploring] ?: 0L })
        val medE = MetricsOverview.medianLong(bE.map { it.phaseDurationsMs[Phase.Exploring] ?: 0L })
        val callsN = MetricsOverview.medianInt(bN.map { it.phaseToolCalls[Phase.Exploring] ?: 0 })
        val callsE = MetricsOverview.medianInt(bE.map { it.phaseToolCalls[Phase.Exploring] ?: 0 })

        // A cohort with no sessions in this bucket prints a dash, padded to 36 like a real cell so
        // the columns stay aligned.
        val cellN = if (bN.isEmpty()) "—".padEnd(36) else MetricsOverview.formatCohortCell(medN, callsN).padEnd(36)
        val cellE = if (bE.isEmpty()) "—".padEnd(36) else MetricsOverview.formatCohortCell(medE, callsE).padEnd(36)

        val hasBoth = bN.isNotEmpty() && bE.isNotEmpty()
        // Δ needs both cohorts to be non-empty in this bucket. Otherwise it shows a dash and the
        // color below stays null.
        val delta = if (!hasBoth) "—" else MetricsOverview.formatDelta(medE, medN)

        // Print row with colored Δ
        text("  ${bucket.label.padEnd(10)}  ${"${bN.size} / ${bE.size}".padEnd(20)}  $cellN  $cellE  ")
        // The color follows the sign of with minus without, the same order in which formatDelta
        // receives the medians.
        text(delta, color = if (hasBoth) MetricsOverview.deltaColor(medE - medN) else null)
        newline()
    }
}
