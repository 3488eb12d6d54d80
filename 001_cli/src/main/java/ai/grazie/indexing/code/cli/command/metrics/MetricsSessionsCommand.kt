/*
 * Parses and validates the options of the "sessions" subcommand, then passes them to
 * MetricsSessions.render inside runBlocking, so run returns only after render completes.
 */
package ai.grazie.indexing.code.cli.command.metrics

import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.parameters.options.check
import com.github.ajalt.clikt.parameters.options.default
import com.github.ajalt.clikt.parameters.options.option
import com.github.ajalt.clikt.parameters.types.int
import kotlinx.coroutines.runBlocking

class MetricsSessionsCommand : CliktCommand(name = "sessions", help = "List recent agent sessions and their Embark usage status") {

    /**
     * Zero passes the check; Clikt rejects a negative value before run is reached.
     */
    private val limit by option("--limit", "-n", help = "Number of sessions to show. Default 20.")
        .int().default(20).check("--limit must be non-negative") { it >= 0 }

    private val minToolCalls by option(
        "--min-tool-calls",
        help = "Drop sessions with fewer total tool calls than N. Default 10.",
    ).int().default(10).check("--min-tool-calls must be non-negative") { it >= 0 }

    /**
     * Null when the flag is omitted, and passed to render as is.
     */
    private val projectsDir by option(
        "--projects-dir",
        help = "Override the Claude Code projects directory. When set without --agent, only Claude sessions are scanned to avoid mixing imported data with local Codex/Junie sessions.",
    )

    /**
     * Raw string, null when omitted; this command does not check it against the agent names.
     */
    private val agent by option(
        "--agent",
        help = "Restrict to one agent: claude, codex, or junie. Default: all agents.",
    )

    /**
     * runBlocking makes run wait for render and for any coroutines started in its scope.
     */
    override fun run() = runBlocking { MetricsSessions.render(limit, minToolCalls, projectsDir, agent) }
}
