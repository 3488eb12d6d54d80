/*
 * Builds the command tree by attaching each subcommand to a root EmbarkCli, then runs it from main
 * after turning off the kotlin-logging startup message by reflection. A CliExitException thrown
 * while the tree runs ends the process with that exception's code.
 */
package ai.grazie.indexing.code.cli

import ai.grazie.indexing.code.cli.command.ConfigCommand
import ai.grazie.indexing.code.cli.command.DoctorCommand
import ai.grazie.indexing.code.cli.command.FindRepositoriesCommand
import ai.grazie.indexing.code.cli.command.HookCommand
import ai.grazie.indexing.code.cli.command.IndexCommand
import ai.grazie.indexing.code.cli.command.LoginCommand
import ai.grazie.indexing.code.cli.command.LogoutCommand
import ai.grazie.indexing.code.cli.command.McpCommand
import ai.grazie.indexing.code.cli.command.RemoveAgentCommand
import ai.grazie.indexing.code.cli.command.SearchCommand
import ai.grazie.indexing.code.cli.command.SetupAgentCommand
import ai.grazie.indexing.code.cli.command.StatsCommand
import ai.grazie.indexing.code.cli.command.StatusCommand
import ai.grazie.indexing.code.cli.command.UpgradeCommand
import ai.grazie.indexing.code.cli.command.metrics.MetricsCommand
import ai.grazie.indexing.code.cli.command.metrics.withSubcommands
import ai.grazie.indexing.code.cli.command.util.CliExitException
import com.github.ajalt.clikt.core.subcommands
import kotlin.system.exitProcess

/**
 * Each call builds a new tree. MetricsCommand receives its own children through withSubcommands
 * before it is attached.
 */
fun embarkCli(): EmbarkCli {
    return EmbarkCli()
        .subcommands(
            LoginCommand(),
            LogoutCommand(),
            IndexCommand(),
            SearchCommand(),
            FindRepositoriesCommand(),
            StatusCommand(),
            StatsCommand(),
            ConfigCommand(),
            McpCommand(),
            SetupAgentCommand(),
            RemoveAgentCommand(),
            UpgradeCommand(),
            DoctorCommand(),
            HookCommand(),
            MetricsCommand().withSubcommands(),
        )
}

fun main(args: Array<String>) {
    // This runs before any command code, so the setting is already in place when commands start
    // logging.
    suppressKotlinLoggingStartupMessage()
    try {
        embarkCli().main(args)
    } catch (e: CliExitException) {
        // Only CliExitException is caught here; other exceptions propagate out of main.
        exitProcess(e.code)
    }
}

/**
 * Disables the kotlin-logging startup message, looking up its configuration object by reflection.
 */
private fun suppressKotlinLoggingStartupMessage() {
    try {
        // The class is looked up by name, so if it is absent the ClassNotFoundException falls into
        // the catch below and startup continues.
        val clazz = Class.forName("io.github.oshai.kotlinlogging.KotlinLoggingConfiguration")
        // javaPrimitiveType selects the overload taking a primitive boolean rather than
        // java.lang.Boolean.
        val method = clazz.getMethod("setLogStartupMessage", Boolean::class.javaPrimitiveType)
        // A Kotlin object exposes its singleton as the static INSTANCE field, so get is passed
        // null as the receiver.
        val instance = clazz.getField("INSTANCE").get(null)
        method.invoke(instance, false)
    } catch (_: Exception) {
        // Failures are ignored; the startup message is then left as configured
    }
}
