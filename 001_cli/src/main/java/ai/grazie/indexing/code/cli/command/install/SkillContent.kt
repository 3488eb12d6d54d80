package ai.grazie.indexing.code.cli.command.install

import kotlin.io.path.exists
import kotlin.io.path.readText

/**
 * Prompt texts for agents: skills, instruction blocks, MCP tool descriptions and hook messages.
 *
 * Files are looked up under the same relative paths (e.g. `/skills/<name>/SKILL.md`) in the app
 * prompts folder that [PromptsDownloader] fills, then among the resources bundled in the jar. An
 * agent's override (see [agentOverridePath]) is preferred to the common file.
 */
object SkillContent {

    data class Skill(val name: String, val content: String)

    /** Installed only with --experimental-skills. */
    val EXPERIMENTAL_SKILL_NAMES: List<String> = listOf("embark-find-repositories")

    /** Every skill folder name, experimental ones included, so they are also downloaded and removed. */
    val SKILL_NAMES: List<String> = listOf("embark-search") + EXPERIMENTAL_SKILL_NAMES

    /** Keys of [ai.grazie.indexing.code.cli.command.HookCommand.Event]; texts live in `/hooks/<name>.txt`. */
    val HOOK_MESSAGE_NAMES: List<String> = listOf("pre-tool-use", "user-prompt-submit")

    /**
     * The agent's variant of a prompt file sits beside it with the agent's name before the
     * extension, e.g. `/skills/embark-search/SKILL.claude.md`; null for a path without extension.
     */
    fun agentOverridePath(path: String, agent: AgentType): String? {
        val dot = path.lastIndexOf('.')
        // A dot that comes before the last slash belongs to a folder, so "/skills/a.b/SKILL" has
        // no extension and gets null.
        if (dot <= path.lastIndexOf('/')) return null
        return "${path.substring(0, dot)}.${agent.promptOverrideName}${path.substring(dot)}"
    }

    /**
     * A single known file decides whether the jar carries prompts at all.
     */
    fun hasBundledResources(): Boolean = SkillContent::class.java.getResource(INSTRUCTIONS_PROBE) != null

    fun loadSkills(promptsLocation: String?, experimentalSkills: Boolean, agent: AgentType?): List<Skill> =
        SKILL_NAMES
            .filter { experimentalSkills || it !in EXPERIMENTAL_SKILL_NAMES }
            .mapNotNull { name -> read("/skills/$name/SKILL.md", useDownloaded(promptsLocation), agent)?.let { Skill(name, it) } }

    /**
     * The MCP variant is chosen whenever MCP is installed; otherwise the no-skills variant when
     * skills are not installed.
     */
    fun loadInstructions(aggressive: Boolean, mcp: Boolean, withSkills: Boolean, promptsLocation: String?, agent: AgentType?): String {
        val variant = when {
            // MCP is checked first, so it wins even when skills are off. E.g. aggressive with
            // neither gives "/instructions/embark-instructions-noskills-aggressive.md".
            mcp -> "-mcp"
            !withSkills -> "-noskills"
            else -> ""
        }
        val path = "/instructions/embark-instructions$variant${if (aggressive) "-aggressive" else ""}.md"
        // Unlike skills, missing instructions throw.
        return read(path, useDownloaded(promptsLocation), agent)?.trim() ?: error("Prompt file not found: $path")
    }

    /**
     * MCP descriptions always check the downloaded folder first and never use an agent override; a
     * missing file gives an empty string.
     */
    fun loadMcpDescription(fileName: String): String = read("/mcp/$fileName", true, null)?.trim().orEmpty()

    /** No file is bundled for hooks, so null unless one was downloaded; the caller has the default text. */
    fun loadHookMessageOrNull(messageKey: String, agentType: AgentType): String? =
        read("/hooks/$messageKey.txt", true, agentType)

    // Downloaded files are used when a prompts location is set, or when the jar carries none.
    private fun useDownloaded(promptsLocation: String?): Boolean = promptsLocation != null || !hasBundledResources()

    private fun read(path: String, downloaded: Boolean, agent: AgentType?): String? {
        // Candidates are tried in order, the agent override first, so a bundled override beats a
        // downloaded common file.
        for (candidate in listOfNotNull(agent?.let { agentOverridePath(path, it) }, path)) {
            if (downloaded) {
                val file = PromptsDownloader.promptsDir().resolve(candidate.removePrefix("/"))
                if (file.exists()) return file.readText()
            }
            // The return inside use leaves read itself, after the stream is closed.
            SkillContent::class.java.getResourceAsStream(candidate)?.use { return it.readBytes().toString(Charsets.UTF_8) }
        }
        return null
    }

    private const val INSTRUCTIONS_PROBE = "/instructions/embark-instructions.md"
}
