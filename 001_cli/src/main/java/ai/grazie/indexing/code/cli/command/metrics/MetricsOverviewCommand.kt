/*
 * Defines the "overview" subcommand, which parses its options and passes them unchanged to
 * MetricsOverview.render. Clikt fills the delegated option values only after argument parsing, so
 * they are read only inside run.
 */
package ai.grazie.indexing.code.cli.command.metrics

import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.parameters.options.default
import com.github.ajalt.clikt.parameters.options.flag
import com.github.ajalt.clikt.parameters.options.option
import com.github.ajalt.clikt.parameters.options.validate
import com.github.ajalt.clikt.parameters.types.int
import kotlinx.coroutines.runBlocking

internal class MetricsOverviewCommand : CliktCommand(
    name = "overview",
    help = "Show aggregate metrics across Claude, Codex, and Junie agent sessions",
) {
    /**
     * flag() makes this false unless the option is present.
     */
    private val verbose by option(
        "--verbose", "-v",
        help = "Show per-tool MCP and per-subcommand CLI breakdowns under Embark calls"
    ).flag()

    /**
     * validate runs at parse time, so render only ever receives zero or more here.
     */
    private val minToolCalls by option(
        "--min-tool-calls",
        help = "Drop sessions with fewer total tool calls than N. Default 10."
    ).int().default(10).validate { require(it >= 0) { "--min-tool-calls must be non-negative" } }

    /**
     * Uses the same non-negative check as --min-tool-calls, and likewise falls back to 10 when
     * omitted.
     */
    private val minEmbarkSessions by option(
        "--min-embark-sessions",
        help = "Skip cohort comparison tables when fewer than N sessions used Embark — the small-sample signal is too noisy to publish. Default 10."
    ).int().default(10).validate { require(it >= 0) { "--min-embark-sessions must be non-negative" } }

    /**
     * The raw value is passed on as projectsDir. A null value means no override was given.
     */
    private val projectsDir by option(
        "--projects-dir",
        help = "Override the Claude Code projects directory. When set without --agent, only Claude sessions are scanned to avoid mixing imported data with local Codex/Junie sessions."
    )

    /**
     * Has no default and no value check here, so it is null when omitted, and any string is
     * forwarded as agentFilter.
     */
    private val agent by option(
        "--agent",
        help = "Restrict to one agent: claude, codex, or junie. Default: all agents."
    )

    /**
     * runBlocking lets Clikt's synchronous run call the suspending render, blocking the thread
     * until rendering completes.
     */
    override fun run() = runBlocking {
        MetricsOverview.render(
            verbose = verbose,
            minToolCalls = minToolCalls,
            minEmbarkSessions = minEmbarkSessions,
            projectsDir = projectsDir,
            agentFilter = agent,
        )
    }
}
