/*
 * Handles "config get": validates the key, reads its value from the injected CLI configuration and
 * prints it.
 */
package ai.grazie.indexing.code.cli.command

import ai.grazie.indexing.code.cli.config.EmbarkCliConfig
import ai.grazie.indexing.code.cli.di.ApplicationDI
import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.parameters.arguments.argument
import org.kodein.di.instance

class ConfigGetCommand : CliktCommand(
  name = "get",
  help = "Get a configuration value"
) {

  /**
   * Help text lists every accepted key from ConfigKey.entries.
   */
  private val key by argument(
    help = "Configuration key (${ConfigKey.entries.joinToString { it.key }})"
  )

  override fun run() {
    val configKey = ConfigKey.find(key)
    // Unknown keys stop here, before any configuration is resolved.
    if (configKey == null) {
      echo("Unknown configuration key: $key")
      return
    }

    val config by ApplicationDI.di.instance<EmbarkCliConfig>()
    val value = configKey.get(config)
    // A null value prints as "not set".
    echo(value ?: "not set")
  }
}
