package ai.grazie.indexing.code.cli.command.install

import java.nio.file.Path
import kotlin.io.path.exists

/**
 * Detects which coding agents are present on this machine.
 *
 * Detection is based on checking for the existence of agent-specific
 * configuration directories in the home directory (e.g. `.claude/`).
 */
object AgentDetector {

    /** Agent types that can be auto-detected (excludes [AgentType.GENERIC]). */
    private val DETECTABLE_AGENTS = listOf(
        AgentType.CLAUDE,
        AgentType.CODEX,
        AgentType.AMP,
        AgentType.GEMINI,
        AgentType.INTELLIJ,
        AgentType.JUNIE,
    )

    /**
     * Detect which agents are present in the given directories.
     *
     * @param homeDir The home directory, where agent config directories are looked up.
     * @param projectDir The current project directory.
     * @param scope Whether to check user-level or project-level paths.
     * @return List of detected agents with installation status.
     */
    fun detectAgents(homeDir: Path, projectDir: Path, scope: InstallScope): List<DetectedAgent> {
        // Agents whose home entity directory is missing are dropped, so the result may be empty;
        // its order follows DETECTABLE_AGENTS.
        return DETECTABLE_AGENTS.mapNotNull { agent ->
            val configDir = getConfigPath(agent, homeDir, projectDir, scope)
            // IntelliJ uses .ai/ directly, others use their own dot directory
            val entityPath = if (agent == AgentType.INTELLIJ) {
                // Presence is always checked under the home directory, whatever the scope, so a
                // project-scope run still needs the agent's home config directory to exist before
                // it is reported.
                homeDir.resolve(".ai")
            } else {
                homeDir.resolve(agent.configDotDirName)
            }
            if (entityPath.exists()) {
                val skillsDir = getSkillsDir(agent, homeDir, projectDir, scope)
                // The installed check uses the scope-specific config and skills paths, not the
                // home entity path used for detection.
                val installed = checkEmbarkInstalled(agent, configDir, skillsDir)
                DetectedAgent(agent, configDir, installed)
            } else null
        }
    }

    /**
     * Check whether Embark skills or hooks are installed for the given agent.
     *
     * Either one indicates "installed".
     */
    fun checkEmbarkInstalled(agentType: AgentType, configPath: Path, skillsDir: Path): Boolean {
        val hasSkills = hasSkillsInstalled(skillsDir)
        // Only Claude and Codex have hooks to inspect; for every other agent a single skill file
        // is enough. A settings or hooks file that does not parse counts as holding no hooks here.
        return runCatching { when (agentType) {
            AgentType.CLAUDE -> {
                val settings = ClaudeSettingsManager.readSettings(configPath.resolve("settings.json"))
                ClaudeSettingsManager.hasEmbarkHooks(settings) || hasSkills
            }
            AgentType.CODEX -> {
                val hooks = CodexSettingsManager.readHooks(configPath.resolve("hooks.json"))
                CodexSettingsManager.hasEmbarkHooks(hooks) || hasSkills
            }
            // Skills-only agents: installed if any skill file exists
            else -> hasSkills
        } }.getOrDefault(hasSkills)
    }

    /**
     * Describe the full installation status for a detected agent.
     *
     * Unlike [checkEmbarkInstalled] (which uses OR logic),
     * this returns skills and hooks checked independently.
     */
    fun describeInstallation(agentType: AgentType, configPath: Path, homeDir: Path, projectDir: Path, scope: InstallScope): AgentInstallationStatus {
        val skillsDir = getSkillsDir(agentType, homeDir, projectDir, scope)
        val hasSkills = hasSkillsInstalled(skillsDir)
        val hasHooks = when (agentType) {
            AgentType.CLAUDE ->
                ClaudeSettingsManager.hasEmbarkHooks(
                    ClaudeSettingsManager.readSettings(configPath.resolve("settings.json"))
                )
            AgentType.CODEX ->
                CodexSettingsManager.hasEmbarkHooks(CodexSettingsManager.readHooks(configPath.resolve("hooks.json")))
            else -> false
        }
        return AgentInstallationStatus(hasSkills, hasHooks)
    }

    /**
     * Get the config directory path for an agent at the given scope.
     */
    fun getConfigPath(agentType: AgentType, homeDir: Path, projectDir: Path, scope: InstallScope): Path {
        return when {
            // GENERIC ignores scope and homeDir and always resolves under the project directory.
            agentType == AgentType.GENERIC -> projectDir.resolve(".${agentType.configDirName}")
            agentType == AgentType.INTELLIJ ->
                // IntelliJ uses .ai/ — PROJECT level is ./.ai/, USER is ~/.ai/
                if (scope == InstallScope.PROJECT) projectDir.resolve(".ai")
                else homeDir.resolve(".ai")
            // For non-GENERIC, non-IntelliJ agents the config directory name is the same at both
            // scopes; only the base directory changes.
            scope == InstallScope.PROJECT -> projectDir.resolve(agentType.configDotDirName)
            else -> homeDir.resolve(agentType.configDotDirName)
        }
    }

    /**
     * Get the skills directory for an agent at the given scope.
     */
    fun getSkillsDir(agentType: AgentType, homeDir: Path, projectDir: Path, scope: InstallScope): Path {
        // basePath is unused for GENERIC, which is pinned to projectDir below.
        val basePath = if (scope == InstallScope.PROJECT) projectDir else homeDir
        return if (agentType == AgentType.GENERIC) {
            // Generic agent always uses project-scoped paths
            projectDir.resolve(agentType.projectSkillsSubPath)
        } else if (scope == InstallScope.PROJECT) {
            basePath.resolve(agentType.projectSkillsSubPath)
        } else {
            basePath.resolve(agentType.userSkillsSubPath)
        }
    }

    /**
     * Get the instruction file path for an agent at the given scope.
     *
     * For user-level scope, the instruction file goes inside the config directory
     * (e.g. ~/.codex/AGENTS.md).
     *
     * For project-level scope: if the file already exists in the config directory,
     * that path is used; otherwise the file goes in the project root.
     */
    fun getInstructionFilePath(agentType: AgentType, configPath: Path, projectDir: Path, scope: InstallScope): Path {
        return when {
            // User scope: always inside the config directory
            scope == InstallScope.USER ->
                configPath.resolve(agentType.instructionFileName)
            else -> {
                val configDirPath = configPath.resolve(agentType.instructionFileName)
                val projectLevelPath = projectDir.resolve(agentType.instructionFileName)
                // An existing file inside the config directory takes priority; otherwise the
                // project-root path is returned even if it does not exist yet, so callers may have
                // to create it.
                if (configDirPath.exists()) configDirPath else projectLevelPath
            }
        }
    }

    /**
     * Returns true as soon as any one known skill has its SKILL.md, for example
     * <skillsDir>/<name>/SKILL.md; other files in the folder are ignored, and an empty SKILL_NAMES
     * always gives false.
     */
    private fun hasSkillsInstalled(skillsDir: Path): Boolean {
        return SkillContent.SKILL_NAMES.any { name ->
            skillsDir.resolve(name).resolve("SKILL.md").exists()
        }
    }
}
