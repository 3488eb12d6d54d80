/*
 * Defines the root embark command, which registers a version option and parses global logging
 * flags; in Clikt, its run configures logging before any subcommand executes.
 */
package ai.grazie.indexing.code.cli

import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.parameters.options.flag
import com.github.ajalt.clikt.parameters.options.option
import com.github.ajalt.clikt.parameters.options.versionOption

class EmbarkCli : CliktCommand(
    name = "embark",
    help = "JetBrains AI Platform CLI for code indexing and semantic search",
) {
    init {
        // Reading BuildInfo.version here loads the version resource when the command is
        // constructed.
        versionOption(BuildInfo.version)
    }

    private val verbose by option("--verbose", "-v", help = "Enable verbose (DEBUG) logging output").flag()
    private val enableLocalLogging by option(
        "--enable-local-logging",
        help = "Enable logging to the EmbArk logs directory",
        envvar = "EMBARK_LOCAL_LOGGING",
    ).flag()

    override fun run() {
        // Configure logging first, before the subcommand runs.
        LogConfiguration.configure(verbose, enableLocalLogging)
    }

    /**
     * Clikt expands the token repos into find-repositories, so both names invoke the same
     * subcommand.
     */
    override fun aliases() = mapOf(
        "repos" to listOf("find-repositories"),
    )
}
