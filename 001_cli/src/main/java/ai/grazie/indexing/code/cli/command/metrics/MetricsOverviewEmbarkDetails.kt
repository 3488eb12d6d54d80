/*
 * Prints a breakdown of Embark calls by MCP tool and by CLI subcommand, each with a call count and
 * total time. The two sections draw on separate count and duration maps.
 */
package ai.grazie.indexing.code.cli.command.metrics

import ai.grazie.indexing.code.cli.command.metrics.model.EmbarkUsage
import ai.grazie.indexing.code.cli.view.ViewContext
import ai.grazie.indexing.code.cli.view.bold
import ai.grazie.indexing.code.cli.view.br
import ai.grazie.indexing.code.cli.view.newline
import ai.grazie.indexing.code.cli.view.text

internal fun renderEmbarkDetailsBody(context: ViewContext, embark: EmbarkUsage) {
    // With no calls, nothing is printed, not even the heading.
    if (embark.totalCalls == 0) return
    context.br()
    context.bold("Embark call details")
    context.br()

    if (embark.mcpCalls.isNotEmpty()) {
        context.text("  -- MCP --")
        context.newline()
        context.text("  Tool                                Calls   Time")
        context.newline()
        // Rows are ordered by call count, highest first. The sort is stable, so ties keep the
        // map's iteration order.
        for ((name, count) in embark.mcpCalls.entries.sortedByDescending { it.value }) {
            // A name with a count but no recorded duration shows as zero time.
            val dur = embark.mcpDurationMs[name] ?: 0L
            context.text(
                "  ${name.take(34).padEnd(34)}${count.toString().padStart(6)}  ${formatDuration(dur).padStart(8)}",
            )
            context.newline()
        }
        // The blank line separates MCP rows from the CLI section.
        context.newline()
    }

    if (embark.cliCalls.isNotEmpty()) {
        context.text("  -- CLI (embark / embark-eap) --")
        context.newline()
        context.text("  Subcommand                          Calls   Time")
        context.newline()
        for ((sub, count) in embark.cliCalls.entries.sortedByDescending { it.value }) {
            // Same row layout as the MCP section.
            val dur = embark.cliDurationMs[sub] ?: 0L
            context.text(
                "  ${sub.take(34).padEnd(34)}${count.toString().padStart(6)}  ${formatDuration(dur).padStart(8)}",
            )
            context.newline()
        }
    }
}
