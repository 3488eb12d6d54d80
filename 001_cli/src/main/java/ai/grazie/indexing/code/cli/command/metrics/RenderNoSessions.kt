/*
 * Prints a one-line notice when no sessions match the given agent description.
 */
package ai.grazie.indexing.code.cli.command.metrics

import ai.grazie.indexing.code.cli.view.ViewContext
import ai.grazie.indexing.code.cli.view.text

internal fun ViewContext.renderNoSessions(whichAgents: String) {
    text("No sessions found for $whichAgents.")
}
