package ai.grazie.indexing.code.cli.command.metrics

import ai.grazie.indexing.code.cli.command.metrics.model.AgentKind
import ai.grazie.indexing.code.cli.command.metrics.model.EmbarkUsage
import ai.grazie.indexing.trajectory.Phase
import ai.grazie.indexing.code.cli.command.metrics.model.ProjectSummary
import ai.grazie.indexing.code.cli.command.metrics.model.SessionSummary
import ai.grazie.indexing.code.cli.view.model.Color
import ai.grazie.indexing.code.cli.view.print
import kotlin.math.absoluteValue

/**
 * Aggregate view of agent session history: a header card with the scope, then sections
 * that read as short prose-plus-table blocks.
 *
 * SECTIONS:
 * 1. Adoption     — what % of sessions use Embark; cohort sizes.
 * 2. Profile      — cohort tables side-by-side.
 * 3. Phase mix    — time per phase, per cohort.
 * 4. Tokens/Cost  — median per-session tokens, with delta in % when both cohorts have data.
 * 5. Exploring by edit volume — comparison within edit-volume buckets.
 *
 * --verbose adds per-call rates, by-tool detail, by-project detail and embark details.
 */
@Suppress("BlockingMethodInNonBlockingContext")
object MetricsOverview {

    /**
     * This fixed order sets the row order of phase tables, so the output stays stable whatever the
     * map iteration order is.
     */
    internal val PHASE_ORDER = listOf(
        Phase.Exploring, Phase.Editing, Phase.Running, Phase.Thinking, Phase.Other,
    )
    private const val CELL_WIDTH = 36

    /**
     * Loads the corpus from [projectsDir]/[agentFilter] with [minToolCalls], aggregates,
     * and renders the sections top-to-bottom. Returns with a short message if no projects
     * match.
     */
    suspend fun render(
        verbose: Boolean,
        minToolCalls: Int = 0,
        minEmbarkSessions: Int = 0,
        projectsDir: String? = null,
        agentFilter: String? = null,
    ) {
        // Either loads the corpus or surfaces a one-block error to print and exit on.
        val loaded = MetricsDatasetLoader.load(projectsDir, agentFilter, minToolCalls)
        // On a load error, rendering stops here, before the dataset or header is touched.
        if (loaded.error != null) {
            print(renderErrorBlock(loaded))
            return
        }
        // A missing dataset without an error also ends quietly, with nothing printed.
        val ds = loaded.dataset ?: return

        val scope = ds.scope
        val detectedAgents = scope.agents

        // No projects found: print a short message and stop.
        if (ds.projects.isEmpty()) {
            print(renderNoProjectsBlock(whichAgents = MetricsDatasetLoader.describeAgents(detectedAgents)))
            return
        }

        val projects = ds.projects
        val sessions = ds.sessions
        val withEmbark = ds.withEmbark
        val withoutEmbark = ds.withoutEmbark

        val totals = Aggregates.compute(sessions)

        renderHeader(
            projectCount = projects.size,
            sessionCount = sessions.size,
            totalDur = totals.totalDurationMs,
            embark = totals.embark,
            sessionsWithEmbark = withEmbark.size,
            minToolCalls = minToolCalls,
            droppedByFilter = ds.droppedByFilter,
            claudeDir = scope.claudeProjectsDir.toString(),
            claudeDirOverridden = scope.isCustomClaudeDir,
            agents = detectedAgents,
            perAgentSessionCounts = sessions.groupingBy { it.agentKind }.eachCount(),
        )

        // Below the Embark-session threshold, the cohort comparison sections are skipped, because
        // they would compare against a near-empty cohort. The header has already been printed
        // above, so the scope still shows.
        if (withEmbark.size < minEmbarkSessions) {
            print(renderNoEmbarkBlock(ds.withEmbark, minEmbarkSessions))
            if (verbose) {
                // Show the baseline behavior anyway, for context.
                renderExploringByTool(sessions)
                renderEmbarkDetails(totals.embark)
            }
            return
        }

        // The adoption funnel uses effectiveSessions from the dataset, while the other sections
        // use sessions or the two cohort lists.
        renderAdoptionFunnel(ds.effectiveSessions)
        renderSessionProfile(withEmbark, withoutEmbark)
        renderCohortPhases(withEmbark, withoutEmbark)
        renderCohortTokens(withEmbark, withoutEmbark)
        renderExploringByEditBucket(withEmbark, withoutEmbark)

        // Everything below runs only in verbose mode, after the five default sections.
        if (!verbose) return
        renderPerCallRates(sessions)
        renderExploringByTool(sessions)
        renderExploringByProject(withEmbark, withoutEmbark, projects)
        renderEmbarkDetails(totals.embark)
    }

    private suspend fun renderHeader(
        projectCount: Int,
        sessionCount: Int,
        totalDur: Long,
        embark: EmbarkUsage,
        sessionsWithEmbark: Int,
        minToolCalls: Int,
        droppedByFilter: Int,
        claudeDir: String,
        claudeDirOverridden: Boolean,
        agents: Set<AgentKind>,
        perAgentSessionCounts: Map<AgentKind, Int>,
    ) = print(
        headerBlock(
            claudeDirOverridden = claudeDirOverridden,
            claudeDir = claudeDir,
            agents = agents,
            projectCount = projectCount,
            minToolCalls = minToolCalls,
            sessionsWithEmbark = sessionsWithEmbark,
            droppedByFilter = droppedByFilter,
            sessionCount = sessionCount,
            totalDur = totalDur,
            embark = embark,
            perAgentSessionCounts = perAgentSessionCounts,
        )
    )

    /** Adoption funnel over the effective sessions. */
    private suspend fun renderAdoptionFunnel(sessions: List<SessionSummary>) {
        print(adoptionFunnelBlock(sessions))
    }

    /** Side-by-side cohort comparison. */
    private suspend fun renderSessionProfile(
        withEmbark: List<SessionSummary>,
        withoutEmbark: List<SessionSummary>,
    ) = print(sessionProfileBlock(withoutEmbark, withEmbark))

    internal fun formatCountDelta(valE: Long, valN: Long): String {
        if (valE == 0L && valN == 0L) return "—"
        val delta = valE - valN
        val arrow = when {
            delta > 0 -> "+"
            delta < 0 -> "−"
            else -> " "
        }
        // The same delta rule applies to plain counts. E=12 and N=10 gives "+2  (+20%)". E=5 and
        // N=0 gives "+5" with no percent.
        val pct = if (valN > 0) (delta.toDouble() / valN * 100).toInt() else null
        val pctStr = pct?.let { "  (${if (it >= 0) "+" else "−"}${it.absoluteValue}%)" }.orEmpty()
        return "$arrow${delta.absoluteValue}$pctStr"
    }

    /**
     * Exploring time compared within edit-volume buckets: sessions are bucketed by total
     * Edit calls, then Exploring stats are compared inside each bucket.
     */
    private suspend fun renderExploringByEditBucket(
        withEmbark: List<SessionSummary>,
        withoutEmbark: List<SessionSummary>,
    ) = print(exploringByEditBucketBlock(withEmbark, withoutEmbark))

    /** Pick 4 quartile-of-edits buckets for the supplied session set. */
    internal fun buildEditBuckets(editCounts: List<Int>): List<EditBucket> {
        // Fewer than 4 sessions cannot give distinct quartile indices, so a single bucket that
        // covers every non-negative count is used.
        if (editCounts.size < 4) {
            // Tiny dataset → one bucket only, otherwise the quartile breakpoints become
            // singletons that aren't useful for anything.
            return listOf(EditBucket("all", 0..Int.MAX_VALUE))
        }
        val sorted = editCounts.sorted()
        // Breakpoints are picked by index into the sorted counts, not interpolated. For 8 sessions
        // they are sorted[2], sorted[4] and sorted[6]. Repeated values can make two of them equal,
        // which leaves a middle bucket empty.
        val q1 = sorted[sorted.size / 4]
        val q2 = sorted[sorted.size / 2]
        val q3 = sorted[sorted.size * 3 / 4]
        // q1 with q1==0 → "0"; otherwise "0-q1". avoids 0-0 collision.
        val label1 = if (q1 == 0) "0" else "0-$q1"
        // The bucket starts at q1 + 1, so when q2 is not above that, the label collapses to a
        // single number. The range (q1 + 1)..q2 may then be empty, and such a bucket matches no
        // session.
        val label2 = if (q1 + 1 >= q2) "${q1 + 1}" else "${q1 + 1}-$q2"
        val label3 = if (q2 + 1 >= q3) "${q2 + 1}" else "${q2 + 1}-$q3"
        return listOf(
            EditBucket(label1, 0..q1),
            EditBucket(label2, (q1 + 1)..q2),
            EditBucket(label3, (q2 + 1)..q3),
            EditBucket("${q3 + 1}+", (q3 + 1)..Int.MAX_VALUE),
        )
    }

    /**
     * Buckets from buildEditBuckets are contiguous and non-overlapping over 0..Int.MAX_VALUE, so
     * any non-negative edit count falls in exactly one of them.
     */
    internal data class EditBucket(val label: String, val range: IntRange) {
        fun contains(n: Int): Boolean = n in range
    }

    /** Time on each activity, compared per cohort. */
    private suspend fun renderCohortPhases(
        withEmbark: List<SessionSummary>,
        withoutEmbark: List<SessionSummary>,
    ) = print(cohortPhasesBlock(withEmbark, withoutEmbark))

    /** Cell shows median duration + median tool count. Em dash for empty cohort. */
    internal fun formatCohortCell(medMs: Long, medCalls: Int): String {
        // Both medians are 0 for an empty cohort, so that case gets an em dash. A real cohort
        // whose medians are both zero is shown the same way.
        if (medMs == 0L && medCalls == 0) return "—"
        // The duration is padded to 7 characters so the "(n calls)" suffix lines up across rows.
        // When there is no call count, the padding is trimmed back off.
        val dur = formatDuration(medMs).padEnd(7)
        return if (medCalls > 0) "$dur ($medCalls calls)" else dur.trimEnd()
    }

    /**
     * Delta sign+magnitude. Same arrow + percent treatment as the count delta but routed
     * through formatDuration.
     */
    internal fun formatDelta(medE: Long, medN: Long): String {
        if (medE == 0L && medN == 0L) return "—"
        val delta = medE - medN
        val arrow = when {
            delta > 0 -> "+"
            delta < 0 -> "−"
            else -> " "
        }
        // No percent is shown when the baseline is 0, to avoid dividing by zero. toInt() truncates
        // toward zero, so +150 ms over 1000 ms reads "(+15%)" and −7 over 1000 reads "(−0%)".
        val pct = if (medN > 0) (delta.toDouble() / medN * 100).toInt() else null
        val pctStr = pct?.let { "  (${if (it >= 0) "+" else "−"}${it.absoluteValue}%)" }.orEmpty()
        return "$arrow${formatDuration(delta.absoluteValue)}$pctStr"
    }

    internal fun medianLong(values: List<Long>): Long {
        if (values.isEmpty()) return 0L
        val sorted = values.sorted()
        val m = sorted.size / 2
        // For an even count this is the floored mean of the two middle values, e.g. [3, 4] → 3.
        // The sum of two large Long values could overflow before the division.
        return if (sorted.size % 2 == 1) sorted[m] else (sorted[m - 1] + sorted[m]) / 2
    }

    internal fun medianInt(values: List<Int>): Int {
        if (values.isEmpty()) return 0
        val sorted = values.sorted()
        val m = sorted.size / 2
        // For an even count this is the floored mean of the two middle values, e.g. [1, 2] → 1.
        // Together with medianLong returning 0 for an empty list, a zero here reads as "no data"
        // in the cells.
        return if (sorted.size % 2 == 1) sorted[m] else (sorted[m - 1] + sorted[m]) / 2
    }

    /** Token usage, compared per cohort. */
    private suspend fun renderCohortTokens(
        withEmbark: List<SessionSummary>,
        withoutEmbark: List<SessionSummary>,
    ) = print(cohortTokensBlock(withEmbark, withoutEmbark))

    /** Lower = green, higher = red, no change = no color. */
    internal fun deltaColor(delta: Long): Color? = when {
        // Deltas are E minus N, and lower is treated as better, so any color helper applied to an
        // E−N delta turns green when Embark uses fewer resources.
        delta < 0 -> Color.GREEN
        delta > 0 -> Color.RED
        else -> null
    }

    /**
     * A median of 0 means an empty cohort (medianLong returns 0), so it renders as an em dash and
     * not as zero tokens.
     */
    internal fun formatTokenCell(median: Long): String =
        if (median == 0L) "—" else formatTokens(median)

    internal fun formatTokenDelta(medE: Long, medN: Long): String {
        if (medE == 0L && medN == 0L) return "—"
        val delta = medE - medN
        val arrow = when {
            delta > 0 -> "+"
            delta < 0 -> "−"
            else -> " "
        }
        // Same percent rule as the duration delta. A zero baseline drops the percent, and
        // truncation can print "(+0%)" for small positive changes.
        val pct = if (medN > 0) (delta.toDouble() / medN * 100).toInt() else null
        val pctStr = pct?.let { "  (${if (it >= 0) "+" else "−"}${it.absoluteValue}%)" }.orEmpty()
        return "$arrow${formatTokens(delta.absoluteValue)}$pctStr"
    }

    /** Per-call rates across all sessions. */
    private suspend fun renderPerCallRates(sessions: List<SessionSummary>) =
        print(perCallRatesBlock(sessions))

    /** Which tools are used during Exploring. */
    private suspend fun renderExploringByTool(sessions: List<SessionSummary>) =
        print(exploringByToolBlock(sessions))

    /**
     * Tool keys count as Embark exploration when they are MCP tools whose name starts with
     * "mcp__embark", or the exact key "bash: embark".
     */
    internal fun isEmbarkExplorationKey(key: String): Boolean =
        key.startsWith("mcp__embark") || key == "bash: embark"

    /** Per-project Exploring stats, paired across cohorts. */
    private suspend fun renderExploringByProject(
        withEmbark: List<SessionSummary>,
        withoutEmbark: List<SessionSummary>,
        projects: List<ProjectSummary>,
    ) = print(exploringByProjectBlock(projects, withEmbark, withoutEmbark))

    /** One project's per-cohort Exploring stats, flattened into a single table row. */
    internal data class ProjectRow(
        val shortName: String,
        val nN: Int,
        val nE: Int,
        val medN: Long,
        val medE: Long,
        val totalDur: Long,
    )

    /** Embark usage details. Verbose mode only. */
    private suspend fun renderEmbarkDetails(embark: EmbarkUsage) =
        print(embarkDetailsBlock(embark))
}
