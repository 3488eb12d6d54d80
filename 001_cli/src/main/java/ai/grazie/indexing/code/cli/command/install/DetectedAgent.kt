/*
 * Pairs an agent type with its config path and embark install status.
 */
package ai.grazie.indexing.code.cli.command.install

import java.nio.file.Path

data class DetectedAgent(
  val type: AgentType,
  val configPath: Path,
  val isEmbarkInstalled: Boolean,
)
