package ai.grazie.indexing.code.cli.command.metrics.parser

import ai.grazie.indexing.code.cli.command.metrics.model.Phase

/**
 * Maps a tool name to a high-level [Phase]. Anything not explicitly
 * recognized falls into [Phase.Other].
 */
object PhaseClassifier {

  private val EXPLORE = setOf(
    "Read", "Grep", "Glob", "WebFetch", "WebSearch",
    "ListMcpResourcesTool", "ReadMcpResourceTool",
  )

  private val EDIT = setOf(
    "Write", "Edit", "MultiEdit", "NotebookEdit",
  )

  private val RUN = setOf(
    "Bash", "Monitor",
    "TaskCreate", "TaskUpdate", "TaskStop",
    "BashOutput", "KillShell",
  )

  /**
   * Matching is exact and case-sensitive, so "read" or "bash" land in Other.
   */
  fun classify(toolName: String): Phase = when {
    toolName in EXPLORE -> Phase.Exploring
    toolName in EDIT -> Phase.Editing
    toolName in RUN -> Phase.Running
    else -> Phase.Other
  }

  /**
   * Map an Agent tool's `subagent_type` to a phase. Agents that dig through code (Explore)
   * are Exploring; Plan is Thinking; everything else is Other.
   */
  fun classifyAgent(subagentType: String?): Phase {
    // Null, empty and whitespace-only types all map to Other.
    if (subagentType.isNullOrBlank()) return Phase.Other
    // Lowercasing lets "Explore" or "PLANNER" match; substring checks run in order, so
    // "explore-plan" is Exploring.
    val s = subagentType.lowercase()
    return when {
      "explor" in s -> Phase.Exploring
      "plan" in s -> Phase.Thinking
      "review" in s -> Phase.Other
      "architect" in s -> Phase.Other
      else -> Phase.Other
    }
  }
}
