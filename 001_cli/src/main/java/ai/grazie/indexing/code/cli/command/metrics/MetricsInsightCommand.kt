/*
 * Registers an "insight" subcommand that requires a --project option but never reads it. Running
 * the command only prints a not-implemented message. runBlocking lets the synchronous run method
 * call the print view builder.
 */
package ai.grazie.indexing.code.cli.command.metrics

import ai.grazie.indexing.code.cli.view.print
import ai.grazie.indexing.code.cli.view.text
import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.parameters.options.option
import com.github.ajalt.clikt.parameters.options.required
import kotlinx.coroutines.runBlocking

class MetricsInsightCommand : CliktCommand(
    name = "insight",
    help = "Show hot files and symbols for a single project (slice 2 — not yet implemented)",
) {
    private val project by option(
        "--project",
        help = "Encoded directory name under ~/.claude/projects (e.g. -Users-foo-Projects-bar) or short name",
    ).required()

    override fun run() = runBlocking { print { text("metrics insight is not implemented yet — coming in slice 2.") } }
}
