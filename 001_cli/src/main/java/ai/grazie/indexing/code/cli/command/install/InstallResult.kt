/*
 * Per-agent install outcome; the component fields default to empty or false, so callers set only
 * what was installed.
 */
package ai.grazie.indexing.code.cli.command.install

data class InstallResult(
  val agent: AgentType,
  val success: Boolean,
  val message: String,
  val skillsInstalled: List<String> = emptyList(),
  val hooksInstalled: List<String> = emptyList(),
  val instructionsInstalled: Boolean = false,
  val mcpInstalled: Boolean = false,
  val mcpMessage: String = "",
)
