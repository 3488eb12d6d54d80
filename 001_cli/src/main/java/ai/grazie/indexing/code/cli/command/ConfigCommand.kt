/*
 * Hidden "config" command that only groups get, set and list, printing help when given no
 * arguments.
 */
package ai.grazie.indexing.code.cli.command

import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.core.subcommands

class ConfigCommand : CliktCommand(
  name = "config",
  help = "Manage Embark CLI configuration",
  printHelpOnEmptyArgs = true,
  hidden = true
) {
  init {
    subcommands(ConfigGetCommand(), ConfigSetCommand(), ConfigListCommand())
  }

  /**
   * Has no work of its own; the chosen subcommand does it.
   */
  override fun run() = Unit
}
