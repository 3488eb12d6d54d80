package ai.grazie.indexing.trajectory

/**
 * Maps tool names to high-level activity phases.
 *
 * Stateless object: all methods are pure, thread-safe, and unit-testable in isolation.
 */
object PhaseClassifier {

    /** Maximum duration attributed to one tool call. Caps outliers — e.g. a hung `Bash` blocking for hours. */
    const val MAX_TOOL_SPAN_MS: Long = 5 * 60 * 1000L

    private val CLAUDE_EXPLORE = setOf(
        "Read", "Grep", "Glob",
        "WebFetch", "WebSearch",
        "ListMcpResourcesTool", "ReadMcpResourceTool",
    )
    private val CLAUDE_EDIT = setOf("Write", "Edit", "MultiEdit", "NotebookEdit")
    private val CLAUDE_RUN = setOf(
        "Bash",
        "Monitor",
        "TaskCreate", "TaskUpdate", "TaskStop",
        "BashOutput", "KillShell",
    )
    private val SHELL_NAMES = CodexToolInput.SHELL_TOOL_NAMES

    /**
     * Classify one tool call.
     *
     * @param toolName              raw tool name (Claude: "Bash"/"Edit"/..., Codex: "apply_patch",
     *                              MCP: "mcp__server__tool", ...)
     * @param shellCommandBody      shell command text when known. Used to refine exploration-vs-running
     *                              for shell calls. Pass `null` to skip classification.
     * @param isEmbark              true for embark markers — caller sets it explicitly.
     * @param isApplyPatch          true for apply_patch markers — caller sets it explicitly.
     */
    fun classify(
        toolName: String?,
        shellCommandBody: String? = null,
        isEmbark: Boolean = false,
        isApplyPatch: Boolean = false,
    ): Phase {
        // The marker flags win over the tool name, so an embark or apply_patch marker is
        // classified no matter what toolName holds.
        if (isEmbark) return Phase.Exploring
        if (isApplyPatch) return Phase.Editing
        if (toolName == null) return Phase.Other

        // MCP tools are external integrations — categorize as exploring by default.
        if (toolName.startsWith("mcp__") ||
            toolName.startsWith("ListMcpResourcesTool") ||
            toolName == "ReadMcpResourceTool"
        ) return Phase.Exploring

        // This name is listed apart from CLAUDE_EXPLORE, but it classifies exactly the same way.
        if (toolName == "web_search") return Phase.Exploring

        if (toolName in CLAUDE_EXPLORE) return Phase.Exploring

        if (toolName in CLAUDE_EDIT) return Phase.Editing

        // CLAUDE_RUN is tested before SHELL_NAMES. Any name in both sets takes this branch, with
        // the same body-based split.
        if (toolName in CLAUDE_RUN) {
            // Without a command body, the call counts as Running. A body that
            // BashCommandClassifier judges to be exploration flips it to Exploring.
            return if (shellCommandBody != null && BashCommandClassifier.isExploration(shellCommandBody)) {
                Phase.Exploring
            } else {
                Phase.Running
            }
        }

        if (toolName in SHELL_NAMES) {
            // Heuristic refinement: split shell into Exploring vs Running.
            // When no body is available, default to Running.
            return if (shellCommandBody != null && BashCommandClassifier.isExploration(shellCommandBody)) {
                Phase.Exploring
            } else {
                Phase.Running
            }
        }

        // This is reached only when apply_patch appears in none of the sets above. The
        // isApplyPatch flag returns earlier.
        if (toolName == "apply_patch") return Phase.Editing

        // Any unlisted name lands in Other. isShellName's "_shell" suffix rule is not applied
        // here.
        return Phase.Other
    }

    /**
     * Classify a sub-agent by its `subagentType`.
     */
    fun classifyAgent(subagentType: String?): Phase {
        // Null, empty and whitespace-only types all map to Other.
        if (subagentType.isNullOrBlank()) return Phase.Other
        val low = subagentType.lowercase()
        // Checks use substrings in this order, so a type containing both "explor" and "plan" is
        // Exploring. Both review and architect types fall through to Other like unmatched types.
        return when {
            "explor" in low -> Phase.Exploring
            "plan" in low -> Phase.Thinking
            "review" in low -> Phase.Other
            "architect" in low -> Phase.Other
            else -> Phase.Other
        }
    }

    /**
     * True for known shell tool names and for any name ending in `_shell`.
     */
    fun isShellName(toolName: String?): Boolean =
        toolName != null && (toolName in SHELL_NAMES || toolName.endsWith("_shell"))
}
