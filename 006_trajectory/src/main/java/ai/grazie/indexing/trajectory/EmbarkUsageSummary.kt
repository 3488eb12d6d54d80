package ai.grazie.indexing.trajectory

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Wire projection of [EmbarkUsage]: counts for every surface *and* event, including the
 * hook surface, which [agentInvocations] leaves out.
 */
@Serializable
data class EmbarkUsageSummary(
  val mcp: Int = 0,
  val cli: Int = 0,
  val subagent: Int = 0,
  val hook: Int = 0,
  @SerialName("subagent_mcp") val subagentMcp: Int = 0,
  @SerialName("subagent_cli") val subagentCli: Int = 0,
  val skill: Int = 0,
  @SerialName("agent_dispatch") val agentDispatch: Int = 0,
) {
  /**
   * Counts hook, unlike agentInvocations.
   */
  val total: Int get() = mcp + cli + subagent + hook

  val agentInvocations: Int get() = mcp + cli + subagent

  /**
   * Adds skill and agentDispatch on top of total; subagentMcp and subagentCli are never summed,
   * e.g. mcp=2, hook=1, skill=3 gives total 3 and totalWithIndirect 6.
   */
  val totalWithIndirect: Int get() = total + skill + agentDispatch

  /**
   * Field-wise sum, so EMPTY is the identity and summaries can be folded in any order.
   */
  operator fun plus(other: EmbarkUsageSummary): EmbarkUsageSummary = EmbarkUsageSummary(
    mcp = mcp + other.mcp,
    cli = cli + other.cli,
    subagent = subagent + other.subagent,
    hook = hook + other.hook,
    subagentMcp = subagentMcp + other.subagentMcp,
    subagentCli = subagentCli + other.subagentCli,
    skill = skill + other.skill,
    agentDispatch = agentDispatch + other.agentDispatch,
  )

  companion object {
    val EMPTY = EmbarkUsageSummary()

    /**
     * The surface a call was delivered on. `null` for non-Embark calls; Embark with no
     * [NormalizedToolCall.toolName] reads as `Cli`.
     */
    fun surfaceOf(call: NormalizedToolCall): EmbarkSurface? = when {
      !call.isEmbark -> null
      // Checked before the tool name, so a subagent call on an "mcp__" tool still counts as
      // Subagent, never Mcp.
      call.ranBySubagentType != null -> EmbarkSurface.Subagent
      call.toolName?.startsWith("mcp__") == true -> EmbarkSurface.Mcp
      else -> EmbarkSurface.Cli
    }

    fun of(trajectory: NormalizedTrajectory): EmbarkUsageSummary =
      EmbarkUsage.of(trajectory).toSummary()
  }
}
