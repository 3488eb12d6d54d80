package ai.grazie.indexing.code.cli.command.metrics

import ai.grazie.indexing.code.cli.command.metrics.model.EmbarkUsage
import ai.grazie.indexing.code.cli.view.ViewContext
import ai.grazie.indexing.code.cli.view.bold
import ai.grazie.indexing.code.cli.view.br
import ai.grazie.indexing.code.cli.view.newline
import ai.grazie.indexing.code.cli.view.text

internal fun renderEmbarkDetailsBody(context: ViewContext, embark: EmbarkUsage) {
    // With no calls, the section is skipped entirely, heading included.
    if (embark.totalCalls == 0) return
    br(context)
    bold(context, "Embark call details")
    br(context)

    if (embark.mcpCalls.isNotEmpty()) {
        text(context, "  -- MCP --")
        newline(context)
        text(context, "  Tool                                Calls   Time")
        newline(context)
        // Most-called tools come first. The sort is stable, so tools with equal counts keep the
        // map's order.
        for ((name, count) in embark.mcpCalls.entries.sortedByDescending { it.value }) {
            // A tool with calls but no recorded duration shows zero time.
            val dur = embark.mcpDurationMs[name] ?: 0L
            text(
                context,
                "  ${name.take(34).padEnd(34)}${count.toString().padStart(6)}  ${formatDuration(dur).padStart(8)}",
            )
            newline(context)
        }
        newline(context)
    }

    if (embark.cliCalls.isNotEmpty()) {
        text(context, "  -- CLI (embark / embark-eap) --")
        newline(context)
        text(context, "  Subcommand                          Calls   Time")
        newline(context)
        for ((sub, count) in embark.cliCalls.entries.sortedByDescending { it.value }) {
            // Same layout and defaults as the MCP table.
            val dur = embark.cliDurationMs[sub] ?: 0L
            text(
                context,
                "  ${sub.take(34).padEnd(34)}${count.toString().padStart(6)}  ${formatDuration(dur).padStart(8)}",
            )
            newline(context)
        }
    }
}
