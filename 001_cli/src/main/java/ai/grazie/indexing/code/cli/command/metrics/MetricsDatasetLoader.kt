/*
 * Turns CLI option strings into a metrics dataset. The agent filter and an optional projects
 * directory are checked and built into a MetricsScope. Projects are then scanned for those agents,
 * and their sessions are flattened and filtered by tool-call count. Embark availability is spread
 * across sessions that share a project directory. Bad input comes back as an error string in
 * MetricsLoadResult instead of a thrown exception.
 */
package ai.grazie.indexing.code.cli.command.metrics

import ai.grazie.indexing.code.cli.command.metrics.model.AgentKind
import ai.grazie.indexing.code.cli.command.metrics.model.SessionSummary
import ai.grazie.indexing.code.cli.command.metrics.parser.ProjectScanner
import java.nio.file.Path

internal object MetricsDatasetLoader {

    /**
     * Returns "any agent" only when the set holds every AgentKind entry; otherwise it joins the
     * display names with commas.
     */
    fun describeAgents(agents: Set<AgentKind>): String =
        if (agents.size == AgentKind.entries.size) "any agent" else agents.joinToString(", ") { it.displayName }

    const val VALID_AGENTS: String = "claude, codex, junie, all"

    /**
     * Null, blank or "all" in any case expand to every AgentKind; other text goes through
     * AgentKind.fromFlag, and an unrecognised flag yields null, which load reports as an error.
     */
    private fun resolveAgents(value: String?): Set<AgentKind>? = when {
        isDefaultAgentFilter(value) -> AgentKind.entries.toSet()
        value == null -> null
        else -> AgentKind.fromFlag(value)?.let { setOf(it) }
    }

    private fun isDefaultAgentFilter(value: String?): Boolean = value == null || value.isBlank() || value.equals("all", ignoreCase = true)

    suspend fun load(
        projectsDir: String? = null,
        agentFilter: String? = null,
        minToolCalls: Int = 0,
    ): MetricsLoadResult {
        val requestedAgents = resolveAgents(agentFilter)
            ?: return MetricsLoadResult(error = "Unknown --agent value '$agentFilter'. Valid: $VALID_AGENTS.")

        val customClaudeDir = !projectsDir.isNullOrBlank()
        // A non-blank directory with the default filter narrows the agents to Claude, so
        // --projects-dir works without --agent.
        val agents = if (customClaudeDir && isDefaultAgentFilter(agentFilter)) {
            setOf(AgentKind.CLAUDE)
        } else {
            requestedAgents
        }

        // Rejects a custom directory paired with an explicit non-Claude agent, such as --agent
        // codex.
        if (customClaudeDir && agents != setOf(AgentKind.CLAUDE)) {
            return MetricsLoadResult(error = "--projects-dir only applies to Claude Code sessions. Use --agent claude or omit --projects-dir.")
        }

        // A null or blank projectsDir falls back to ProjectScanner's default Claude projects path.
        val scope = MetricsScope(
            agents = agents,
            claudeProjectsDir = projectsDir?.takeIf { it.isNotBlank() }?.let(Path::of) ?: ProjectScanner.claudeProjectsDir(),
            isCustomClaudeDir = customClaudeDir,
        )
        val allProjects = ProjectScanner.scanAll(scope.claudeProjectsDir, agents = scope.agents)
        val allSessions = allProjects.flatMap { it.sessions }
        val sessions = allSessions.filter { it.toolCalls >= minToolCalls }
        // For example, 10 scanned sessions with 3 below minToolCalls give 7 sessions and
        // droppedByFilter 3; only the kept sessions are promoted.
        return MetricsLoadResult(
            dataset = MetricsDataset(
                scope = scope,
                projects = allProjects,
                allSessions = allSessions,
                sessions = sessions,
                effectiveSessions = promoteProjectAvailability(sessions),
                droppedByFilter = allSessions.size - sessions.size,
            ),
        )
    }

    /**
     * Marks every session as Embark-available when another session under the same
     * project directory already has Embark available.
     */
    private fun promoteProjectAvailability(sessions: List<SessionSummary>): List<SessionSummary> {
        // Collects the directories of sessions that are already available, so the second pass
        // needs only a set lookup per session.
        val availableProjects = sessions.asSequence()
            .filter { it.embarkAvailable }
            .map { it.projectDir }
            .toSet()
        return sessions.map { session ->
            if (session.projectDir in availableProjects && !session.embarkAvailable) {
                session.copy(embarkAvailable = true)
            } else {
                session
            }
        }
    }
}
