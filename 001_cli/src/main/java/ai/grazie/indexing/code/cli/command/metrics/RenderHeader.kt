/*
 * Prints the overview header: the source directory (only for a custom one), the agent or agents,
 * then project and session counts, cumulative session time and the Embark call total split into
 * MCP and CLI calls.
 */
package ai.grazie.indexing.code.cli.command.metrics

import ai.grazie.indexing.code.cli.command.metrics.model.AgentKind
import ai.grazie.indexing.code.cli.command.metrics.model.EmbarkUsage
import ai.grazie.indexing.code.cli.view.ViewContext
import ai.grazie.indexing.code.cli.view.bold
import ai.grazie.indexing.code.cli.view.br
import ai.grazie.indexing.code.cli.view.newline
import ai.grazie.indexing.code.cli.view.text

fun ViewContext.renderHeader(
    isCustomDir: Boolean,
    sourceDir: String,
    agents: Set<AgentKind>,
    projectCount: Int,
    minToolCalls: Int,
    sessionsWithEmbark: Int,
    droppedByFilter: Int,
    sessionCount: Int,
    totalDurationMs: Long,
    embark: EmbarkUsage,
    perAgentSessionCounts: Map<AgentKind, Int>,
) {
    bold("=== Embark metrics — overview ===")
    br()
    if (isCustomDir) {
        text("Source:              $sourceDir")
        newline()
    }
    // Agents are listed in AgentKind declaration order rather than set order; an agent with no
    // count entry shows 0.
    if (agents.size > 1) {
        val parts = AgentKind.entries
            .filter { it in agents }
            .joinToString(", ") { "${it.displayName}: ${perAgentSessionCounts[it] ?: 0}" }
        text("Agents:              $parts")
        newline()
    } else {
        // The set must hold at least one agent here, since first() throws on an empty set.
        text("Agent:               ${agents.first().displayName}")
        newline()
    }
    text("Projects:            $projectCount")
    newline()
    // The filter note appears only when a minimum is set, e.g. minToolCalls 3 prints "≥3 tool
    // calls — dropped" followed by the drop count.
    val filterNote = if (minToolCalls > 0)
        "  (with Embark: $sessionsWithEmbark, filter: ≥$minToolCalls tool calls — dropped $droppedByFilter trivial)"
    else
        "  (with Embark: $sessionsWithEmbark)"
    text("Sessions:            $sessionCount$filterNote")
    newline()
    text("Cumulative session:  ${formatDuration(totalDurationMs)}")
    newline()
    text("Embark calls:        ${embark.totalCalls}  (mcp ${embark.totalMcpCalls}, cli ${embark.totalCliCalls})")
    br()
}
