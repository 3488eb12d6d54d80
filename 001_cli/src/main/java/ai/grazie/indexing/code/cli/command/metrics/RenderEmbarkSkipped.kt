/*
 * Prints a notice that the cohort comparison was left out because too few sessions used Embark,
 * with hints on the options that change this.
 */
package ai.grazie.indexing.code.cli.command.metrics

import ai.grazie.indexing.code.cli.command.metrics.model.SessionSummary
import ai.grazie.indexing.code.cli.view.ViewContext
import ai.grazie.indexing.code.cli.view.bold
import ai.grazie.indexing.code.cli.view.br
import ai.grazie.indexing.code.cli.view.faint
import ai.grazie.indexing.code.cli.view.newline

internal fun ViewContext.renderEmbarkSkipped(withEmbark: List<SessionSummary>, minEmbarkSessions: Int) {
    // Shows the real cohort size so it can be checked against the threshold printed below.
    bold("Cohort comparison skipped — only ${withEmbark.size} session(s) used Embark")
    br()
    faint("  Need at least $minEmbarkSessions sessions in the Embark cohort to publish a")
    newline()
    faint("  meaningful comparison (override with --min-embark-sessions). Lower")
    newline()
    faint("  --min-tool-calls or wait for more Embark usage to accumulate.")
    newline()
}
