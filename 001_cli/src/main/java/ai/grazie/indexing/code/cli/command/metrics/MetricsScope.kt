package ai.grazie.indexing.code.cli.command.metrics

import ai.grazie.indexing.code.cli.command.metrics.model.AgentKind
import java.nio.file.Path

/**
 * Resolved `--agent` / `--projects-dir` scope: the agents to scan and the
 * Claude projects directory to read. [isCustomClaudeDir] marks a directory
 * given explicitly instead of the default one.
 */
internal data class MetricsScope(
    val agents: Set<AgentKind>,
    val claudeProjectsDir: Path,
    val isCustomClaudeDir: Boolean,
)
