/*
 * Installs an agent's hooks, experimental reminder hooks, skills, instruction block and MCP entry,
 * in that order, with each step switched on or off by a flag, and merges their messages into one
 * InstallResult. The hook steps read a settings or hooks document through ClaudeSettingsManager or
 * CodexSettingsManager, add only the entries that are missing, and write the file back only when
 * something was added. Skills are written as one SKILL.md per skill, and only when the text
 * differs from what is on disk. Instructions sit between two marker comments in the instruction
 * file, so a rerun replaces that block in place and uninstallInstructions can cut it out again.
 */
package ai.grazie.indexing.code.cli.command.install

import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.readText
import kotlin.io.path.writeText

/**
 * Installs skills, hooks, instructions, and MCP config for a specific agent.
 */
object AgentInstaller {

  /**
   * These markers delimit the managed block. Detection requires both to be present, and replace
   * and remove act on the first occurrence of each, so the user's text outside the markers is
   * kept.
   */
  private const val INSTRUCTIONS_START = "<!-- embark-instructions-start -->"
  private const val INSTRUCTIONS_END = "<!-- embark-instructions-end -->"

  /**
   * Install all components for an agent.
   *
   * @param agentType The agent to install for
   * @param configPath Agent's config directory
   * @param scope Installation scope (for skills directory and MCP config)
   * @param projectDir Project directory (for skills directory and MCP config)
   * @param homeDir User home directory
   * @param installSkills Whether to install skills
   * @param installHooks Whether to install hooks
   * @param installInstructions Whether to install instructions
   * @param installMcp Whether to install MCP configuration
   * @param aggressive Whether to install aggressive instructions
   * @param instructionFilePath Override for instruction file path
   * @param skillsDir Override for skills directory
   * @param promptsLocation Location of the prompts for skills and instructions
   * @param experimentalSkills Whether to include skills marked as experimental
   * @param experimentalHooks Whether to install experimental reminder hooks
   * @return Result of the installation
   */
  fun install(
    agentType: AgentType,
    configPath: Path,
    scope: InstallScope = InstallScope.USER,
    projectDir: Path = Path.of(System.getProperty("user.dir")),
    homeDir: Path = Path.of(System.getProperty("user.home")),
    installSkills: Boolean = true,
    installHooks: Boolean = true,
    installInstructions: Boolean = false,
    installMcp: Boolean = false,
    aggressive: Boolean = false,
    instructionFilePath: Path? = null,
    skillsDir: Path? = null,
    promptsLocation: String? = null,
    experimentalSkills: Boolean = false,
    experimentalHooks: Boolean = false
  ): InstallResult {
    // Each step that runs appends one message, and the list is joined with ". " into the result's
    // message. Skipped steps add nothing, except that unsupported hooks and unsupported reminder
    // hooks each add a note.
    val messages = mutableListOf<String>()
    val skillsInstalled = mutableListOf<String>()
    val hooksInstalled = mutableListOf<String>()
    var instructionsInstalled = false
    var mcpInstalled = false

    // Install hooks (if supported)
    if (installHooks && agentType.supportsHooks) {
      val (installed, msg) = installHooks(agentType, configPath)
      hooksInstalled.addAll(installed)
      messages.add(msg)
    } else if (installHooks && !agentType.supportsHooks) {
      messages.add("${agentType.displayName} does not support hooks")
    }

    // Install experimental reminder hooks (if supported)
    if (experimentalHooks) {
      // Reminder hooks are governed only by experimentalHooks and ignore installHooks and
      // supportsHooks. Only CLAUDE and CODEX get them; any other agent just gets a skip message.
      when (agentType) {
        AgentType.CLAUDE -> {
          val (installed, msg) = installClaudeReminderHooks(configPath)
          // The "reminder:" prefix keeps these entries apart from regular hooks in the shared
          // hooksInstalled list.
          hooksInstalled.addAll(installed.map { "reminder:$it" })
          messages.add(msg)
        }
        AgentType.CODEX -> {
          val (installed, msg) = installCodexReminderHooks(configPath)
          hooksInstalled.addAll(installed.map { "reminder:$it" })
          messages.add(msg)
        }
        else -> messages.add("Experimental reminder hooks support Claude/Codex only; skipped for ${agentType.displayName}")
      }
    }

    // Install skills
    if (installSkills) {
      // An explicit skillsDir wins; otherwise AgentDetector picks the directory from the agent,
      // scope and home or project directory.
      val targetSkillsDir = skillsDir ?: AgentDetector.getSkillsDir(agentType, homeDir, projectDir, scope)
      val (installed, msg) = installSkills(targetSkillsDir, promptsLocation, experimentalSkills, agentType)
      skillsInstalled.addAll(installed)
      messages.add(msg)
    }

    // Install instructions
    if (installInstructions) {
      // An explicit path wins; otherwise the file is the agent's instructionFileName inside
      // configPath.
      val targetFile = instructionFilePath ?: configPath.resolve(agentType.instructionFileName)
      // installMcp and installSkills are passed to SkillContent.loadInstructions, so the generated
      // block depends on which other components were requested in this call.
      val installed = installInstructionsFile(targetFile, aggressive, installMcp, installSkills, promptsLocation, agentType)
      instructionsInstalled = installed
      messages.add(if (installed) "Instructions installed to $targetFile" else "Instructions already installed")
    }

    // Install MCP configuration
    var mcpMessage = ""
    if (installMcp) {
      val (installed, msg) = McpConfigManager.addEmbarkMcp(agentType, scope, projectDir)
      mcpInstalled = installed
      mcpMessage = msg
      messages.add(msg)
    }

    // success is true on every path that returns. An exception from any file or config step
    // propagates out of install instead of producing a result.
    return InstallResult(
      agent = agentType,
      success = true,
      message = messages.joinToString(". "),
      skillsInstalled = skillsInstalled,
      hooksInstalled = hooksInstalled,
      instructionsInstalled = instructionsInstalled,
      mcpInstalled = mcpInstalled,
      mcpMessage = mcpMessage,
    )
  }

  /**
   * The Claude and Codex branches are the only ones that write anything. Because install only
   * calls this when supportsHooks is set, the else branch is reached only for agents that have
   * supportsHooks set but are neither Claude nor Codex.
   */
  private fun installHooks(agentType: AgentType, configPath: Path): Pair<List<String>, String> {
    return when (agentType) {
      AgentType.CLAUDE -> installClaudeHooks(configPath)
      AgentType.CODEX -> installCodexHooks(configPath)
      else -> Pair(emptyList(), "${agentType.displayName} does not support hooks")
    }
  }

  /**
   * On a rerun, when addHooksIfMissing adds nothing, settings.json is read but not rewritten.
   */
  private fun installClaudeHooks(configPath: Path): Pair<List<String>, String> {
    val settingsPath = configPath.resolve("settings.json")
    val settings = ClaudeSettingsManager.readSettings(settingsPath)
    val (updatedSettings, addedHooks) = ClaudeSettingsManager.addHooksIfMissing(settings)
    return if (addedHooks.isNotEmpty()) {
      ClaudeSettingsManager.writeSettings(settingsPath, updatedSettings)
      Pair(addedHooks, "Installed hooks: ${addedHooks.joinToString(", ")}")
    } else {
      Pair(emptyList(), "Hooks already installed")
    }
  }

  private fun installClaudeReminderHooks(configPath: Path): Pair<List<String>, String> {
    // resolveBinary decides which binary path the hooks will call. On Skipped, the settings are
    // never read or written, and the reason goes into the message.
    return when (val outcome = HookInstaller.resolveBinary()) {
      is HookInstaller.Outcome.Skipped -> Pair(emptyList(), "Reminder hooks skipped: ${outcome.reason}")
      is HookInstaller.Outcome.Resolved -> {
        val binaryPath = outcome.embarkBinary.toString()
        val settingsPath = configPath.resolve("settings.json")
        val settings = ClaudeSettingsManager.readSettings(settingsPath)
        val (updatedSettings, added) = ClaudeSettingsManager.addReminderHooksIfMissing(settings, binaryPath)
        if (added.isNotEmpty()) {
          ClaudeSettingsManager.writeSettings(settingsPath, updatedSettings)
          Pair(added, "Installed reminder hooks ($binaryPath): ${added.joinToString(", ")}")
        } else {
          Pair(emptyList(), "Reminder hooks already installed")
        }
      }
    }
  }

  /**
   * This mirrors the Claude path but uses hooks.json. It also tries to enable the config.toml
   * feature flag even when no reminder hooks were added, and reports "codex_hooks" only when
   * enableHooksFeatureFlag returns true.
   */
  private fun installCodexReminderHooks(configPath: Path): Pair<List<String>, String> {
    return when (val outcome = HookInstaller.resolveBinary()) {
      is HookInstaller.Outcome.Skipped -> Pair(emptyList(), "Reminder hooks skipped: ${outcome.reason}")
      is HookInstaller.Outcome.Resolved -> {
        val binaryPath = outcome.embarkBinary.toString()
        val hooksPath = configPath.resolve("hooks.json")
        val hooksDoc = CodexSettingsManager.readHooks(hooksPath)
        val (updatedHooks, added) = CodexSettingsManager.addReminderHooksIfMissing(hooksDoc, binaryPath)
        val installed = mutableListOf<String>()
        val messages = mutableListOf<String>()
        if (added.isNotEmpty()) {
          CodexSettingsManager.writeHooks(hooksPath, updatedHooks)
          installed.addAll(added)
          messages.add("Installed reminder hooks ($binaryPath): ${added.joinToString(", ")}")
        } else {
          messages.add("Reminder hooks already installed")
        }

        val configTomlPath = configPath.resolve("config.toml")
        if (CodexSettingsManager.enableHooksFeatureFlag(configTomlPath)) {
          installed.add("codex_hooks")
          messages.add("Enabled codex_hooks feature flag")
        }

        Pair(installed, messages.joinToString(". "))
      }
    }
  }

  /**
   * hooks.json is written only when hooks were added. The feature-flag step still runs either way,
   * so a config.toml missing the flag gets it on a rerun.
   */
  private fun installCodexHooks(configPath: Path): Pair<List<String>, String> {
    val hooksPath = configPath.resolve("hooks.json")
    val hooksDoc = CodexSettingsManager.readHooks(hooksPath)
    val (updatedHooks, addedHooks) = CodexSettingsManager.addHooksIfMissing(hooksDoc)

    val installedHooks = mutableListOf<String>()
    val messages = mutableListOf<String>()

    if (addedHooks.isNotEmpty()) {
      CodexSettingsManager.writeHooks(hooksPath, updatedHooks)
      installedHooks.addAll(addedHooks)
      messages.add("Installed hooks: ${addedHooks.joinToString(", ")}")
    } else {
      messages.add("Hooks already installed")
    }

    // Enable the codex_hooks feature flag
    val configTomlPath = configPath.resolve("config.toml")
    val featureEnabled = CodexSettingsManager.enableHooksFeatureFlag(configTomlPath)
    if (featureEnabled) {
      installedHooks.add("codex_hooks")
      messages.add("Enabled codex_hooks feature flag in $configTomlPath")
    }

    // The note is added only when a hook or the flag actually changed, so a rerun with nothing to
    // do stays quiet about it.
    if (installedHooks.isNotEmpty()) {
      messages.add("Note: Codex has no SessionEnd event; only SessionStart is installed.")
    }

    return Pair(installedHooks, messages.joinToString(". "))
  }

  /**
   * Each loaded skill is written to skillsDir/<name>/SKILL.md. Files for skills that are not in
   * the loaded set are left alone. The returned list names only the skills whose file was created
   * or rewritten.
   */
  private fun installSkills(
    skillsDir: Path,
    promptsLocation: String? = null,
    experimentalSkills: Boolean = false,
    agent: AgentType? = null,
  ): Pair<List<String>, String> {
    val installed = mutableListOf<String>()

    // Load skills from the prompts location
    val skills = SkillContent.loadSkills(promptsLocation, experimentalSkills, agent)

    for (skill in skills) {
      val skillDir = skillsDir.resolve(skill.name)
      val skillFile = skillDir.resolve("SKILL.md")

      // Check if skill already exists with same content
      val existingContent = if (Files.exists(skillFile)) skillFile.readText() else null
      // A missing file gives null, which never equals the skill text, so it is written. A file
      // with any difference, even whitespace, is overwritten.
      if (existingContent == skill.content) {
        continue
      }

      Files.createDirectories(skillDir)
      skillFile.writeText(skill.content)
      installed.add(skill.name)
    }

    return if (installed.isNotEmpty()) {
      Pair(installed, "Installed skills to $skillsDir: ${installed.joinToString(", ")}")
    } else {
      Pair(emptyList(), "Skills already installed in $skillsDir")
    }
  }

  private fun installInstructionsFile(
    instructionFile: Path,
    aggressive: Boolean = false,
    mcp: Boolean = false,
    withSkills: Boolean = true,
    promptsLocation: String? = null,
    agent: AgentType? = null,
  ): Boolean {
    // A missing file is treated as empty, which makes the new block the whole file content.
    val existingContent = if (Files.exists(instructionFile)) instructionFile.readText() else ""

    // Load instructions from the prompts location
    val instructions = SkillContent.loadInstructions(aggressive, mcp, withSkills, promptsLocation, agent)
    val newBlock = "$INSTRUCTIONS_START\n$instructions\n$INSTRUCTIONS_END"

    // Three cases apply: an existing block is spliced over, an empty file gets just the block, and
    // other text is kept with trailing whitespace trimmed and one blank line added. For example,
    // "# Notes\n\n" becomes "# Notes\n\n" followed by the block.
    val newContent = when {
      hasInstructionsBlock(existingContent) -> replaceInstructionsBlock(existingContent, newBlock)
      existingContent.isEmpty() -> newBlock
      else -> "${existingContent.trimEnd()}\n\n$newBlock"
    }

    // An unchanged file is left as it is and reported as already installed.
    if (newContent == existingContent) return false
    // parent is null for a bare file name, and then there is no directory to create.
    instructionFile.parent?.let { Files.createDirectories(it) }
    instructionFile.writeText(newContent)
    return true
  }

  /**
   * Uninstall instructions from a file.
   */
  fun uninstallInstructions(instructionFilePath: Path): Boolean {
    // This returns false when the file is missing or lacks either marker, and makes no change in
    // those cases. Otherwise it removes the block and returns true.
    if (!Files.exists(instructionFilePath)) return false

    val existingContent = instructionFilePath.readText()
    if (!hasInstructionsBlock(existingContent)) return false

    val newContent = removeInstructionsBlock(existingContent)
    // A file that held only the block, plus whitespace, is deleted rather than left empty.
    if (newContent.isBlank()) {
      instructionFilePath.toFile().delete()
    } else {
      instructionFilePath.writeText(newContent)
    }

    return true
  }

  /**
   * Each marker only has to appear somewhere in the text; their order is not checked here.
   */
  private fun hasInstructionsBlock(content: String): Boolean {
    return content.contains(INSTRUCTIONS_START) && content.contains(INSTRUCTIONS_END)
  }

  /**
   * The splice keeps everything before the first start marker and after the first end marker
   * exactly. For example, "A\n<start>old<end>\nB" becomes "A\n" followed by newBlock and then
   * "\nB".
   */
  private fun replaceInstructionsBlock(content: String, newBlock: String): String {
    val startIdx = content.indexOf(INSTRUCTIONS_START)
    val endIdx = content.indexOf(INSTRUCTIONS_END) + INSTRUCTIONS_END.length
    return content.substring(0, startIdx) + newBlock + content.substring(endIdx)
  }

  /**
   * Whitespace at the seam is trimmed and the parts are rejoined with one blank line. For example,
   * "A\n\n<start>x<end>\n\nB" becomes "A\n\nB". When only one side has text, that side is returned
   * alone.
   */
  private fun removeInstructionsBlock(content: String): String {
    val startIdx = content.indexOf(INSTRUCTIONS_START)
    val endIdx = content.indexOf(INSTRUCTIONS_END) + INSTRUCTIONS_END.length
    val before = content.substring(0, startIdx).trimEnd()
    val after = content.substring(endIdx).trimStart()
    return when {
      before.isEmpty() -> after
      after.isEmpty() -> before
      else -> "$before\n\n$after"
    }
  }
}
