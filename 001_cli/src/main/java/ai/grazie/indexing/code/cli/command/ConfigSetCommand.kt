/*
 * Handles a CLI subcommand that sets one configuration value from two positional arguments. It
 * resolves the key through ConfigKey, applies the value to the config from the DI container, then
 * saves and prints the result, or echoes the error.
 */
package ai.grazie.indexing.code.cli.command

import ai.grazie.indexing.code.cli.config.EmbarkCliConfig
import ai.grazie.indexing.code.cli.config.EmbarkCliConfigManager
import ai.grazie.indexing.code.cli.di.ApplicationDI
import ai.grazie.indexing.code.cli.view.br
import ai.grazie.indexing.code.cli.view.print
import ai.grazie.indexing.code.cli.view.text
import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.parameters.arguments.argument
import kotlinx.coroutines.runBlocking
import org.kodein.di.instance

class ConfigSetCommand : CliktCommand(
    help = "Set a configuration value",
    name = "set"
) {
    /**
     * Help text lists the key of each ConfigKey entry.
     */
    private val key by argument(help = "Configuration key (${ConfigKey.entries.joinToString { it.key }})")
    private val value by argument(help = "Configuration value")

    override fun run() {
        runBlocking {
            // Unknown keys print a message and return before the config is read.
            val configKey = ConfigKey.find(key)
            if (configKey == null) {
                echo("Unknown configuration key: $key")
                return@runBlocking
            }

            val config by ApplicationDI.di.instance<EmbarkCliConfig>()

            val result = configKey.set(config, value)
            val exception = result.exceptionOrNull()

            if (exception == null) {
                // getOrThrow cannot throw here, since the exception was checked as null.
                EmbarkCliConfigManager.saveLocally(result.getOrThrow())
                print {
                    text("Configuration updated: ")
                    text(key)
                    text(" = ")
                    text(value)
                    br()
                }
            } else {
                // Failures echo only the message, and nothing is saved.
                echo(exception.message)
            }
        }
    }
}
