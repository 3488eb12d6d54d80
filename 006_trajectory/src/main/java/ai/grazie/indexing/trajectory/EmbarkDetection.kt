package ai.grazie.indexing.trajectory

// Pure helpers for "did this trajectory use a JetBrains context-plugin (Embark) skill?".

/**
 * Markers for the JetBrains embark CLI, including the historical `jbcontext` brand. Matched
 * case-sensitively (see [mentionsJetBrainsContextCli]).
 */
private val JETBRAINS_CONTEXT_CLI_MARKERS = listOf("jbcontext", "embark")

/**
 * Marker that opens the instructions block injected into agent config files. Accepts the current
 * `embark` brand plus the historical `context` / `jbcontext` brands.
 */
private val INSTRUCTIONS_MARKER = Regex("""<!--\s*(?:jbcontext|context|embark)-instructions-start\s*-->""")

/**
 * Skill identifiers that invoke the context CLI, covering the current `embark` brand plus the
 * historical `context` / `jbcontext` brands. Compared in lower case.
 */
private val EMBARK_SKILL_NAMES = setOf("context-search", "jbcontext-search", "embark-search")

/** Explorer subagent types, compared in lower case. */
private val EMBARK_AGENT_TYPES = setOf("context-explorer", "jbcontext-explorer", "embark-explorer")

/**
 * True when a tool name is a JetBrains context-plugin MCP tool: any `mcp__jbcontext…` /
 * `mcp__context__…` / (non-catalog) `mcp__embark…` tool.
 *
 * Excludes `mcp__embark-catalog…`, which shares the `embark` prefix.
 */
fun isEmbarkMcpTool(toolName: String): Boolean =
    toolName.startsWith("mcp__jbcontext") ||
        toolName.startsWith("mcp__context__") ||
        (toolName.startsWith("mcp__embark") && !toolName.startsWith("mcp__embark-catalog"))

/**
 * This is a plain substring test, so any text containing "embark" matches, including longer words.
 * Case is kept, so "Embark" does not match.
 */
fun mentionsJetBrainsContextCli(text: String): Boolean = JETBRAINS_CONTEXT_CLI_MARKERS.any { text.contains(it) }

/**
 * The regex is case-sensitive and allows whitespace inside the comment delimiters. Only the start
 * marker is looked for; no closing marker is required.
 */
fun containsJetBrainsContextInstructions(text: String): Boolean = INSTRUCTIONS_MARKER.containsMatchIn(text)

/**
 * Null or unknown names give false. Names are lower-cased before lookup, so "Embark-Search"
 * matches.
 */
fun isEmbarkSkill(skillName: String?): Boolean = skillName?.lowercase()?.let { it in EMBARK_SKILL_NAMES } ?: false

/**
 * Like isEmbarkSkill, null gives false and the comparison ignores case.
 */
fun isEmbarkAgentType(subagentType: String?): Boolean = subagentType?.lowercase()?.let { it in EMBARK_AGENT_TYPES } ?: false
