/*
 * Prints one row per project comparing the two cohorts' median Exploring durations. Rows are
 * sorted so projects with the most total Exploring time come first. Sessions are matched to a
 * project by directory name, and projects with no sessions in either cohort are dropped. Rows are
 * first collected as MetricsOverview.ProjectRow values, then rendered with fixed-width padding.
 */
package ai.grazie.indexing.code.cli.command.metrics

import ai.grazie.indexing.trajectory.Phase
import ai.grazie.indexing.code.cli.command.metrics.model.ProjectSummary
import ai.grazie.indexing.code.cli.command.metrics.model.SessionSummary
import ai.grazie.indexing.code.cli.view.ViewContext
import ai.grazie.indexing.code.cli.view.bold
import ai.grazie.indexing.code.cli.view.br
import ai.grazie.indexing.code.cli.view.newline
import ai.grazie.indexing.code.cli.view.text

/**
 * Per-project breakdown: one line per project showing both cohorts' Exploring medians and their delta.
 * Only projects that have sessions in at least one cohort are shown.
 */
internal fun ViewContext.renderExploringByProject(
    projects: List<ProjectSummary>,
    withEmbark: List<SessionSummary>,
    withoutEmbark: List<SessionSummary>,
) {
    br()
    bold("Exploring by project")
    br()

    // This is keyed by dirName, so if two projects share a dirName, associate keeps the later
    // shortName.
    val shortNames = projects.associate { it.dirName to it.shortName }

    val rows = projects.mapNotNull { proj ->
        val e = withEmbark.filter { it.projectDir == proj.dirName }
        val n = withoutEmbark.filter { it.projectDir == proj.dirName }
        // Returning null from the labelled lambda drops the project from the rows.
        if (e.isEmpty() && n.isEmpty()) return@mapNotNull null
        val medN = MetricsOverview.medianLong(n.map { it.phaseDurationsMs[Phase.Exploring] ?: 0L })
        val medE = MetricsOverview.medianLong(e.map { it.phaseDurationsMs[Phase.Exploring] ?: 0L })
        // The sort key sums Exploring time over both cohorts. For example, three with-sessions of
        // 10 s and one without-session of 40 s give 70 s.
        val totalDur = e.sumOf { it.phaseDurationsMs[Phase.Exploring] ?: 0L } +
            n.sumOf { it.phaseDurationsMs[Phase.Exploring] ?: 0L }
        val short = shortNames[proj.dirName] ?: proj.dirName
        MetricsOverview.ProjectRow(short, n.size, e.size, medN, medE, totalDur)
    }.sortedByDescending { it.totalDur }

    val colHeader = "Without (n)".padEnd(20) + "  " + "With (n)".padEnd(20)
    text("  Project                           $colHeader  Δ (with − without)")
    newline()

    for (row in rows) {
        // The duration is padded to 8 characters and the whole cell to 20. Longer text pushes the
        // following columns right.
        val cellN = "${formatDuration(row.medN).padEnd(8)} (${row.nN})".padEnd(20)
        val cellE = "${formatDuration(row.medE).padEnd(8)} (${row.nE})".padEnd(20)
        // A row can have one empty cohort, and its median cell is still printed. Δ is shown only
        // when both counts are above zero.
        val delta = if (row.nE > 0 && row.nN > 0) MetricsOverview.formatDelta(row.medE, row.medN) else "—"
        // Names are cut to 32 characters so they fit the Project column.
        text("  ${row.shortName.take(32).padEnd(32)}  $cellN  $cellE  $delta")
        newline()
    }
}
