/*
 * Prints a four-line funnel: all sessions, those with Embark unavailable, those where it is
 * available but unused, and those that made any Embark call, each with whole-number percentages.
 */
package ai.grazie.indexing.code.cli.command.metrics

import ai.grazie.indexing.code.cli.command.metrics.model.SessionSummary
import ai.grazie.indexing.code.cli.view.ViewContext
import ai.grazie.indexing.code.cli.view.bold
import ai.grazie.indexing.code.cli.view.br
import ai.grazie.indexing.code.cli.view.newline
import ai.grazie.indexing.code.cli.view.text

/**
 * Adoption funnel: how many sessions even have Embark available, and how many actually use it?
 */
internal fun ViewContext.renderAdoptionFunnel(sessions: List<SessionSummary>) {
    bold("Adoption funnel")
    br()

    val total = sessions.size
    val available = sessions.count { it.embarkAvailable }
    val used = sessions.count { it.embark.totalCalls > 0 }
    val unavailable = total - available
    // Derived by subtraction, for example 10 available and 4 used gives 6.
    val availableUnused = available - used

    text("  Total sessions:           ${total.toString().padStart(4)}")
    newline()
    text("  Not available:            ${unavailable.toString().padStart(4)}  (${percentOf(unavailable, total)})")
    newline()
    // Shares are given both of all sessions and of the available subset.
    text("  Available, not used:      ${availableUnused.toString().padStart(4)}  (${percentOf(availableUnused, total)} of all, ${percentOf(availableUnused, available)} of available)")
    newline()
    text("  Used (any call):          ${used.toString().padStart(4)}  (${percentOf(used, total)} of all, ${percentOf(used, available)} of available)")
    newline()
    br()
}

/**
 * Truncates rather than rounds, so 2 of 3 gives 66%, and a zero denominator yields 0% instead of
 * dividing by zero.
 */
private fun percentOf(n: Int, d: Int): String =
    if (d > 0) "${(n * 100.0 / d).toInt()}%" else "0%"
