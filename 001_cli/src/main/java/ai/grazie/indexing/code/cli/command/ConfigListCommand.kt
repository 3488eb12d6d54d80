/*
 * Prints every configuration key with its current value, one per line, using the config taken from
 * the application's DI container. Keys with no value are shown as "not set".
 */
package ai.grazie.indexing.code.cli.command

import ai.grazie.indexing.code.cli.config.EmbarkCliConfig
import ai.grazie.indexing.code.cli.di.ApplicationDI
import ai.grazie.indexing.code.cli.view.br
import ai.grazie.indexing.code.cli.view.print
import ai.grazie.indexing.code.cli.view.text
import com.github.ajalt.clikt.core.CliktCommand
import kotlinx.coroutines.runBlocking
import org.kodein.di.instance

class ConfigListCommand : CliktCommand("List all configuration values", name = "list") {
    override fun run() = runBlocking {
        // The config is resolved from the DI container through a property delegate when it is
        // first read.
        val config: EmbarkCliConfig by ApplicationDI.di.instance()

        print {
            // Entries are listed in enum declaration order, so the output follows the order of
            // ConfigKey.
            ConfigKey.entries.forEach { key ->
                val value = key.get(config) ?: "not set"
                text("${key.key}: $value")
                br()
            }
        }
    }
}
