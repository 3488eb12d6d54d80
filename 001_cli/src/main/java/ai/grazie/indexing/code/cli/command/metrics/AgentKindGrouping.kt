/*
 * Lets callers bucket session summaries by agent kind through the Grouping interface.
 */
package ai.grazie.indexing.code.cli.command.metrics

import ai.grazie.indexing.code.cli.command.metrics.model.AgentKind
import ai.grazie.indexing.code.cli.command.metrics.model.SessionSummary

/** Iterate sessions, group by [AgentKind]. */
class AgentKindGrouping(private val source: Iterable<SessionSummary>) : Grouping<SessionSummary, AgentKind> {
    override fun sourceIterator(): Iterator<SessionSummary> = source.iterator()
    /**
     * The key is each session's own agentKind field.
     */
    override fun keyOf(element: SessionSummary): AgentKind = element.agentKind
}
