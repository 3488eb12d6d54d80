/*
 * Sums each tool's Exploring durations and call counts over all sessions into two maps, then
 * prints one table row per tool, longest total time first. Rows come from the duration map, so a
 * tool with calls but no duration entry is never listed.
 */
package ai.grazie.indexing.code.cli.command.metrics

import ai.grazie.indexing.code.cli.command.metrics.model.SessionSummary
import ai.grazie.indexing.code.cli.view.ViewContext
import ai.grazie.indexing.code.cli.view.bold
import ai.grazie.indexing.code.cli.view.br
import ai.grazie.indexing.code.cli.view.newline
import ai.grazie.indexing.code.cli.view.text

fun renderExploringByTool(view: ViewContext, sessions: List<SessionSummary>) {
    view.br()
    view.bold("Exploring by tool")
    view.br()
    val totalDur = HashMap<String, Long>()
    val totalCalls = HashMap<String, Int>()
    for (s in sessions) {
        // Merging with plus adds up a tool's totals across sessions instead of keeping the last
        // session's value.
        for ((name, dur) in s.exploringDurationsByToolMs) totalDur.merge(name, dur, Long::plus)
        for ((name, c) in s.exploringCallsByTool) totalCalls.merge(name, c, Int::plus)
    }
    if (totalDur.isEmpty()) { view.text("  (no Exploring spans)"); view.newline(); return }
    view.text("  Tool                                Calls   Total time   Avg"); view.newline()
    totalDur.entries.sortedByDescending { it.value }.forEach { (name, dur) ->
        val calls = totalCalls[name] ?: 0
        // Integer division truncates, e.g. 1000 ms over 3 calls gives 333 ms; zero calls yields 0
        // instead of dividing by zero.
        val avg = if (calls > 0) dur / calls else 0L
        // Names are cut to 34 characters and padded so the columns stay aligned.
        view.text(
            "  " + name.take(34).padEnd(34) +
                calls.toString().padStart(6) + "  " +
                formatDuration(dur).padStart(10) + "  " +
                formatDuration(avg).padStart(8))
        view.newline()
    }
}
