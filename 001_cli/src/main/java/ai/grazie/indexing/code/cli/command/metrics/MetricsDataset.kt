/*
 * Bundles the scope, project summaries and session lists for metrics reports, and splits sessions
 * by Embark use.
 */
package ai.grazie.indexing.code.cli.command.metrics

import ai.grazie.indexing.code.cli.command.metrics.model.ProjectSummary
import ai.grazie.indexing.code.cli.command.metrics.model.SessionSummary

internal data class MetricsDataset(
    val scope: MetricsScope,
    val projects: List<ProjectSummary>,
    val allSessions: List<SessionSummary>,
    val sessions: List<SessionSummary>,
    val effectiveSessions: List<SessionSummary>,
    val droppedByFilter: Int,
) {
    /**
     * Both lists come from `sessions`, not `allSessions`, and are computed once at construction.
     */
    val withEmbark: List<SessionSummary> = sessions.filter { it.embark.totalCalls > 0 }
    val withoutEmbark: List<SessionSummary> = sessions.filter { it.embark.totalCalls == 0 }
}
