/*
 * Maps one agent action to an ExploreStage. classify checks, in order, the embark flag, an
 * exploring subagent type, the tool name and then the first word of a shell command. It returns at
 * the first match, and gives OtherExplore when nothing matches. classifyJunieAction maps an action
 * key through a fixed table.
 */
package ai.grazie.indexing.trajectory

object ExploreStageClassifier {

    private val READ_FILE_TOOLS = setOf("Read")

    private val SEARCH_TEXT_TOOLS = setOf("Grep")

    private val LIST_GLOB_TOOLS = setOf("Glob")

    private val WEB_MCP_TOOLS = setOf("WebFetch", "WebSearch", "web_search")

    private val READ_FILE_COMMANDS = setOf(
        "cat", "head", "tail", "less", "more", "bat", "tac", "nl",
    )

    private val SEARCH_TEXT_COMMANDS = setOf(
        "rg", "ripgrep", "grep", "egrep", "fgrep", "ack", "ag",
    )

    private val LIST_GLOB_COMMANDS = setOf(
        "find", "fd", "fdfind", "locate", "ls", "ll", "tree",
    )

    private val OTHER_READ_COMMANDS = setOf(
        "diff", "wc", "jq", "yq", "xmllint",
    )

    fun classify(
        toolName: String?,
        shellCommandBody: String? = null,
        isEmbark: Boolean = false,
        subagentType: String? = null,
    ): ExploreStage {
        // The embark flag outranks every other argument.
        if (isEmbark) return ExploreStage.Embark

        // A subagent type counts only when PhaseClassifier rates it as Exploring; any other type
        // falls through to the tool checks.
        if (!subagentType.isNullOrBlank() && PhaseClassifier.classifyAgent(subagentType) == Phase.Exploring) {
            return ExploreStage.SubagentExplore
        }

        // A null tool name stops here even when a shell body is given.
        if (toolName == null) return ExploreStage.OtherExplore

        // MCP tools and MCP resource tools.
        if (toolName.startsWith("mcp__") ||
            toolName.startsWith("ListMcpResourcesTool") ||
            toolName == "ReadMcpResourceTool"
        ) {
            return ExploreStage.WebMcp
        }

        if (toolName in READ_FILE_TOOLS) return ExploreStage.ReadFile
        if (toolName in SEARCH_TEXT_TOOLS) return ExploreStage.SearchText
        if (toolName in LIST_GLOB_TOOLS) return ExploreStage.ListGlob
        if (toolName in WEB_MCP_TOOLS) return ExploreStage.WebMcp

        // Only the first word is compared, and it must equal a set entry exactly. For example, "rg
        // foo src" gives SearchText and "git log" gives GitInspect, while "/bin/cat" or an
        // uppercase word gives OtherExplore.
        if (shellCommandBody != null) {
            val firstCmd = BashCommandClassifier.firstCommand(shellCommandBody)
            if (firstCmd != null) {
                return when (firstCmd.substringBefore(" ")) {
                    in READ_FILE_COMMANDS -> ExploreStage.ReadFile
                    in SEARCH_TEXT_COMMANDS -> ExploreStage.SearchText
                    in LIST_GLOB_COMMANDS -> ExploreStage.ListGlob
                    in OTHER_READ_COMMANDS -> ExploreStage.OtherExplore

                    "git", "gh" -> ExploreStage.GitInspect
                    else -> ExploreStage.OtherExplore
                }
            }
        }

        // Reached when there is no shell body or no first command was found.
        return ExploreStage.OtherExplore
    }

    fun classifyJunieAction(actionKey: String): ExploreStage {
        // Only one leading "action_" is removed, so "action_scroll" and "scroll" both give
        // ReadFile. Unknown keys give OtherExplore.
        val key = actionKey.removePrefix("action_")
        return when (key) {
            "discover_tools" -> ExploreStage.WebMcp
            "bash_cat" -> ExploreStage.ReadFile
            "bash_search" -> ExploreStage.SearchText
            "scroll" -> ExploreStage.ReadFile
            "search_contents_by_grep" -> ExploreStage.SearchText
            "search_project" -> ExploreStage.SearchText
            "get_file_structure" -> ExploreStage.ListGlob
            "goto" -> ExploreStage.ReadFile
            "open" -> ExploreStage.ReadFile
            "search_contents_by_regex" -> ExploreStage.SearchText
            "agent_skill_read_doc" -> ExploreStage.WebMcp
            "open_entire_file" -> ExploreStage.ReadFile
            "search_paths_by_glob" -> ExploreStage.ListGlob
            "project_discovery" -> ExploreStage.ListGlob
            "enable_mcp" -> ExploreStage.WebMcp

            else -> ExploreStage.OtherExplore
        }
    }
}
