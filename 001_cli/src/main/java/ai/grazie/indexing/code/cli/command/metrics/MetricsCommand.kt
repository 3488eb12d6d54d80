/*
 * Defines the hidden `metrics` command. Clikt parses its options, and when no subcommand is named
 * they are passed in one call to MetricsOverview.render. withSubcommands registers four
 * subcommands (overview, insight, session and sessions) on an instance; without that call, only
 * the default overview path can run.
 */
package ai.grazie.indexing.code.cli.command.metrics

import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.core.subcommands
import com.github.ajalt.clikt.parameters.options.default
import com.github.ajalt.clikt.parameters.options.flag
import com.github.ajalt.clikt.parameters.options.option
import com.github.ajalt.clikt.parameters.options.validate
import com.github.ajalt.clikt.parameters.types.int
import kotlinx.coroutines.runBlocking

/**
 * With invokeWithoutSubcommand set, run() is also called when the user names no subcommand.
 */
internal class MetricsCommand : CliktCommand(
    help = "Inspect Claude, Codex, and Junie agent-session activity",
    name = "metrics",
    invokeWithoutSubcommand = true,
    hidden = true,
) {
    private val verbose by option(
        "--verbose", "-v",
        help = "Show per-tool MCP and per-subcommand CLI breakdowns under Embark calls",
    ).flag()
    private val minToolCalls by option(
        "--min-tool-calls",
        help = "Drop sessions with fewer total tool calls than N (filters trivial chats out of both cohorts so the comparison is between substantive sessions). Default 10.",
    ).int().default(10).validate { require(it >= 0) { "--min-tool-calls must be non-negative" } }
    private val minEmbarkSessions by option(
        "--min-embark-sessions",
        help = "Skip cohort comparison tables when fewer than N sessions used Embark. Default 10.",
    ).int().default(10).validate { require(it >= 0) { "--min-embark-sessions must be non-negative" } }
    private val projectsDir by option(
        "--projects-dir",
        help = "Override the Claude Code projects directory. When set without --agent, only Claude sessions are scanned to avoid mixing imported data with local Codex/Junie sessions.",
    )
    private val agent by option(
        "--agent",
        help = "Restrict to one agent: claude, codex, or junie. Default: all (sessions are unioned across every agent's local storage).",
    )

    override fun run() {
        // Clikt calls the parent's run() before a chosen subcommand, so this return keeps the
        // overview from also printing.
        if (currentContext.invokedSubcommand != null) return
        // runBlocking lets the suspending render be called from Clikt's non-suspending run(), and
        // the command waits until it finishes.
        runBlocking {
            MetricsOverview.render(verbose, minToolCalls, minEmbarkSessions, projectsDir, agent)
        }
    }
}

/**
 * apply returns this same instance, so the call can be chained right after construction.
 */
internal fun MetricsCommand.withSubcommands(): MetricsCommand = apply {
    subcommands(
        MetricsOverviewCommand(),
        MetricsInsightCommand(),
        MetricsSessionCommand(),
        MetricsSessionsCommand(),
    )
}
