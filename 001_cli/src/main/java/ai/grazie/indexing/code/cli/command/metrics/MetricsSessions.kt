/*
 * Loads the metrics dataset through MetricsDatasetLoader and prints a table of the most recent
 * sessions. A loader error, a missing dataset or an empty project list each end the call early,
 * with a message or silently. Otherwise the sessions are sorted by last timestamp, cut to the
 * limit, and printed as fixed-width columns whose widths must match the header row.
 */
package ai.grazie.indexing.code.cli.command.metrics

import ai.grazie.indexing.trajectory.Phase
import ai.grazie.indexing.code.cli.command.metrics.model.ProjectSummary
import ai.grazie.indexing.code.cli.command.metrics.model.SessionSummary
import ai.grazie.indexing.code.cli.view.bold
import ai.grazie.indexing.code.cli.view.br
import ai.grazie.indexing.code.cli.view.faint
import ai.grazie.indexing.code.cli.view.newline
import ai.grazie.indexing.code.cli.view.print
import ai.grazie.indexing.code.cli.view.text
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

object MetricsSessions {
    suspend fun render(limit: Int = 20, minToolCalls: Int = 0, projectsDir: String? = null, agentFilter: String? = null) {
        val loaded = MetricsDatasetLoader.load(projectsDir, agentFilter, minToolCalls)
        // A loader error is printed on its own, and the table is never drawn.
        loaded.error?.let {
            print { text(it) }
            return
        }
        // A null dataset with no error returns without printing anything.
        val dataset = loaded.dataset ?: return
        if (dataset.projects.isEmpty()) {
            val whichAgents = MetricsDatasetLoader.describeAgents(dataset.scope.agents)
            print { text("No sessions found for $whichAgents.") }
            return
        }
        renderRecentSessions(dataset.effectiveSessions, dataset.projects, limit)
    }

    private suspend fun renderRecentSessions(
        sessions: List<SessionSummary>,
        projects: List<ProjectSummary>,
        limit: Int = 20,
    ) {
        print {
            if (sessions.isEmpty()) {
                text("No recent sessions found.")
                newline()
            } else {
                // A session whose projectDir has no entry here falls back to the raw directory
                // name at the project column.
                val shortNames = projects.associate { it.dirName to it.shortName }
                // Newest sessions come first, and take keeps at most limit of them. The header
                // therefore shows the real count, which can be lower than the limit.
                val recent = sessions.sortedByDescending { it.lastTs }.take(limit)

                // The pattern gives 11 characters in the local zone, padded to the 12-wide Date
                // column.
                val dateFmt = DateTimeFormatter.ofPattern("MM-dd HH:mm")
                    .withZone(ZoneId.systemDefault())

                bold("Recent sessions (last ${recent.size})")
                br()
                text(
                    "  ${"Id".padEnd(8)}  ${"Date".padEnd(12)}  ${"Agent".padEnd(7)}  ${"Project".padEnd(26)}  " +
                        "${"Status".padEnd(14)}  Calls  ${"Explore".padEnd(8)}  Edits  Tokens"
                )
                newline()

                for (s in recent) {
                    // Ids longer than 8 characters are cut and shorter ones are padded, so the
                    // columns stay aligned.
                    val id = s.sessionId.take(8).padEnd(8)
                    val date = dateFmt.format(Instant.ofEpochMilli(s.lastTs)).padEnd(12)
                    val agentLabel = s.agentKind.cliFlagValue.padEnd(7)
                    val proj = (shortNames[s.projectDir] ?: s.projectDir).take(26).padEnd(26)
                    // Branch order matters here. Any embark call counts as used even if
                    // embarkAvailable is false.
                    val status = when {
                        s.embark.totalCalls > 0 -> "✓ used"
                        s.embarkAvailable -> "⚠ unused"
                        else -> "· unavailable"
                    }.padEnd(14)
                    // A session with no Exploring entry shows a zero duration rather than a blank.
                    val explore = formatDuration(s.phaseDurationsMs[Phase.Exploring] ?: 0).padEnd(8)
                    val edits = (s.phaseToolCalls[Phase.Editing] ?: 0).toString().padStart(5)
                    val tokens = formatTokens(s.tokens.totalBilled).padStart(7)
                    // totalCalls is right-aligned in 5 characters so it sits under the Calls
                    // header.
                    text("  $id  $date  $agentLabel  $proj  $status  ${s.embark.totalCalls.toString().padStart(5)}  $explore  $edits  $tokens")
                    newline()
                }
                newline()

                faint("  Tip: pass an id to `embark metrics session <id>` for the full tool-call timeline.")
                newline()
            }
        }
    }

}
