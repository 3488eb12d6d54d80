/*
 * Removes Embark's hooks, skills, instructions and MCP registration from AI coding agents. With
 * --agent it handles that one agent directly; without it, it prompts for each agent that detection
 * reports as having Embark installed. run first validates the options, then resolves the scope
 * (USER when omitted) and reads the home and working directories from system properties before
 * branching. Both paths use the same derived remove* flags, and each removal step returns whether
 * it actually removed anything. Those results become messages, printed once per agent.
 */
package ai.grazie.indexing.code.cli.command

import ai.grazie.indexing.code.cli.command.install.AgentDetector
import ai.grazie.indexing.code.cli.command.install.AgentInstaller
import ai.grazie.indexing.code.cli.command.install.AgentType
import ai.grazie.indexing.code.cli.command.install.ClaudeSettingsManager
import ai.grazie.indexing.code.cli.command.install.CodexSettingsManager
import ai.grazie.indexing.code.cli.command.install.InstallScope
import ai.grazie.indexing.code.cli.command.install.McpConfigManager
import ai.grazie.indexing.code.cli.command.install.SkillContent

import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.core.ProgramResult
import com.github.ajalt.clikt.parameters.options.flag
import com.github.ajalt.clikt.parameters.options.option
import com.github.ajalt.clikt.parameters.types.choice

import java.io.BufferedReader
import java.io.InputStreamReader
import java.nio.file.Path
import java.nio.file.Paths

import kotlin.io.deleteRecursively
import kotlin.io.path.exists
import kotlin.io.path.listDirectoryEntries

import kotlinx.serialization.json.JsonObject

class RemoveAgentCommand : CliktCommand(
    name = "remove-agent",
    help = "Remove Embark from AI coding agents (skills, hooks, instructions, MCP)"
) {

    /**
     * Matches enum names ignoring case, so "claude" resolves to AgentType.CLAUDE; leaving the
     * option out selects the interactive path in run.
     */
    private val agent by option(
        "--agent",
        help = "Specific agent to remove from (${AgentType.entries.joinToString("|") { it.name.lowercase() }})"
    ).choice(
        AgentType.entries.associateBy { it.name },
        ignoreCase = true
    )

    /**
     * Stays null when omitted; validate and run both substitute InstallScope.USER, so the two must
     * keep the same default.
     */
    private val scope by option(
        "--scope",
        help = "Where to remove from: user (default, ~/<agent>/) or project (./<agent>/)"
    ).choice(
        InstallScope.entries.associateBy { it.name },
        ignoreCase = true
    )

    private val skills by option(
        "--skills",
        help = "Remove installed skills"
    ).flag()

    private val hooks by option(
        "--hooks",
        help = "Remove installed hooks"
    ).flag()

    private val instructions by option(
        "--instructions",
        help = "Remove instructions"
    ).flag()

    private val mcp by option(
        "--mcp",
        help = "Remove MCP server registration"
    ).flag()

    private val nonInteractive by option(
        "--non-interactive",
        help = "Run without prompts (requires --agent)"
    ).flag()

    /**
     * True as soon as any component flag is given, which turns the four getters below from "remove
     * everything" into "remove only what was asked".
     */
    private val hasComponentFlags: Boolean
        get() = skills || hooks || instructions || mcp

    /**
     * Example: passing only --hooks makes hasComponentFlags true, so this is false and only
     * removeHooksFlag is true; passing no component flags makes all four getters true.
     */
    private val removeSkills: Boolean
        get() = skills || !hasComponentFlags

    private val removeHooksFlag: Boolean
        get() = hooks || !hasComponentFlags

    private val removeInstructions: Boolean
        get() = instructions || !hasComponentFlags

    private val removeMcp: Boolean
        get() = mcp || !hasComponentFlags

    override fun run() {
        validate()

        val effectiveScope = scope ?: InstallScope.USER
        val homeDir = Paths.get(System.getProperty("user.home"))
        val projectDir = Paths.get(System.getProperty("user.dir"))

        if (agent != null) {
            // The !! is needed because a delegated property is not smart-cast after the null check
            // above.
            runNonInteractive(agent!!, effectiveScope, homeDir, projectDir)
        } else {
            runInteractive(effectiveScope, homeDir, projectDir)
        }
    }

    /**
     * Rejects invalid option combinations before any file is touched, exiting with status 1
     * through ProgramResult.
     */
    private fun validate() {
        if (nonInteractive && agent == null) {
            echo("Error: --non-interactive requires --agent", err = true)
            throw ProgramResult(1)
        }

        // Applies the same USER default as run, so a generic agent with no --scope is rejected
        // too.
        if (agent == AgentType.GENERIC && (scope ?: InstallScope.USER) == InstallScope.USER) {
            echo("Error: generic agent only supports project scope (use --scope project)", err = true)
            throw ProgramResult(1)
        }
    }

    /**
     * Removes without first checking whether Embark is detected; each requested component reports
     * "removed" or "nothing to remove" in a single summary line.
     */
    private fun runNonInteractive(
        agent: AgentType,
        scope: InstallScope,
        homeDir: Path,
        projectDir: Path
    ) {
        echo("Removing Embark from ${agent.displayName}...")

        val configPath = AgentDetector.getConfigPath(agent, homeDir, projectDir, scope)
        val skillsDir = AgentDetector.getSkillsDir(agent, homeDir, projectDir, scope)

        val messages = mutableListOf<String>()

        // Agents that do not support hooks get no hooks message at all, rather than a "No hooks"
        // entry.
        if (removeHooksFlag && agent.supportsHooks) {
            val removed = removeHooks(agent, configPath)
            messages.add(if (removed) "Hooks removed" else "No hooks to remove")
        }

        if (removeSkills) {
            val removed = removeSkills(skillsDir)
            messages.add(if (removed) "Skills removed" else "No skills to remove")
        }

        if (removeInstructions) {
            val instructionFilePath = AgentDetector.getInstructionFilePath(agent, configPath, projectDir, scope)
            val removed = AgentInstaller.uninstallInstructions(instructionFilePath)
            messages.add(if (removed) "Instructions removed" else "No instructions to remove")
        }

        if (removeMcp) {
            // Only the first element of the returned pair is used, as the removed flag.
            val removed = McpConfigManager.removeEmbarkMcp(agent, scope, projectDir).first
            messages.add(if (removed) "MCP server removed" else "No MCP server to remove")
        }

        echo("Done: ${messages.joinToString(". ")}")
    }

    private fun runInteractive(
        scope: InstallScope,
        homeDir: Path,
        projectDir: Path
    ) {
        // Only agents whose detection result reports Embark as installed are listed and offered
        // for removal.
        val detectedAgents = AgentDetector.detectAgents(homeDir, projectDir, scope)
            .filter { it.isEmbarkInstalled }

        if (detectedAgents.isEmpty()) {
            echo("No Embark installations detected.")
            return
        }

        // A single buffered reader serves every prompt, so input typed ahead for later questions
        // stays in its buffer rather than being lost.
        val reader = InputStreamReader(System.`in`).buffered()

        echo("")
        echo("Detected Embark installations:")
        echo("")
        for (agent in detectedAgents) {
            echo("  - ${agent.type.displayName}")
        }
        echo("")

        for (agent in detectedAgents) {
            val shouldRemove = askQuestion(
                reader,
                "Remove Embark from ${agent.type.displayName}? [y/N] ",
                defaultYes = false
            )

            if (!shouldRemove) {
                echo("Skipping ${agent.type.displayName}")
                continue
            }

            val messages = mutableListOf<String>()

            if (removeHooksFlag && agent.type.supportsHooks) {
                // Uses the config path found during detection instead of calling getConfigPath,
                // whereas the skills directory below is recomputed from the scope.
                val removed = removeHooks(agent.type, agent.configPath)
                messages.add(if (removed) "hooks removed" else "no hooks")
            }

            if (removeSkills) {
                val skillsDir = AgentDetector.getSkillsDir(agent.type, homeDir, projectDir, scope)
                val removed = removeSkills(skillsDir)
                messages.add(if (removed) "skills removed" else "no skills")
            }

            if (removeInstructions) {
                val instructionFilePath = AgentDetector.getInstructionFilePath(
                    agent.type, agent.configPath, projectDir, scope
                )
                val removed = AgentInstaller.uninstallInstructions(instructionFilePath)
                messages.add(if (removed) "instructions removed" else "no instructions")
            }

            if (removeMcp) {
                val removed = McpConfigManager.removeEmbarkMcp(agent.type, scope, projectDir).first
                messages.add(if (removed) "MCP server removed" else "no MCP server")
            }

            echo("  ${agent.type.displayName}: ${messages.joinToString(", ")}")
        }

        echo("")
        echo("Removal complete.")
    }

    /**
     * Only CLAUDE and CODEX have hook handling; every other agent returns false. A settings file
     * is written back only when Embark hooks were found in it.
     */
    private fun removeHooks(agent: AgentType, configPath: Path): Boolean {
        return when (agent) {
            AgentType.CLAUDE -> {
                val settingsPath = configPath.resolve("settings.json")
                val config = ClaudeSettingsManager.readSettings(settingsPath)
                if (ClaudeSettingsManager.hasEmbarkHooks(config)) {
                    val updated = ClaudeSettingsManager.removeEmbarkHooks(config)
                    ClaudeSettingsManager.writeSettings(settingsPath, updated)
                    true
                } else false
            }
            AgentType.CODEX -> {
                val hooksPath = configPath.resolve("hooks.json")
                val config = CodexSettingsManager.readHooks(hooksPath)
                val hooksRemoved = if (CodexSettingsManager.hasEmbarkHooks(config)) {
                    val updated = CodexSettingsManager.removeEmbarkHooks(config)
                    CodexSettingsManager.writeHooks(hooksPath, updated)
                    true
                } else false

                // Turn the hooks feature flag off once no hooks are left
                val remaining = CodexSettingsManager.readHooks(hooksPath)
                // A missing "hooks" key, a non-object value and an empty object all count as no
                // hooks left, because a null from the safe call compares unequal to false.
                val isLastHook = (remaining["hooks"] as? JsonObject)?.isEmpty() != false
                // Disabling the flag is attempted only when this call removed hooks, so a hooks
                // file that was already empty leaves config.toml untouched.
                val flagDisabled = if (hooksRemoved && isLastHook) {
                    val tomlPath = configPath.resolve("config.toml")
                    CodexSettingsManager.disableHooksFeatureFlag(tomlPath)
                } else false

                // Reports success if either the hooks or the feature flag changed.
                hooksRemoved || flagDisabled
            }
            else -> false
        }
    }

    /**
     * removed is set as soon as a known skill directory exists, whatever the deletion outcome.
     * Skill directories not in SKILL_NAMES are kept, and the parent is deleted only once it is
     * left empty.
     */
    private fun removeSkills(skillsDir: Path): Boolean {
        var removed = false
        for (name in SkillContent.SKILL_NAMES) {
            val skillDir = skillsDir.resolve(name)
            if (skillDir.exists()) {
                skillDir.toFile().deleteRecursively()
                removed = true
            }
        }
        if (skillsDir.exists() && skillsDir.listDirectoryEntries().isEmpty()) {
            skillsDir.toFile().delete()
        }
        return removed
    }

    /**
     * A null readLine (end of input) is treated as an empty answer and so takes the default.
     * Example: with defaultYes false, " Yes " trims and lowercases to "yes" and returns true,
     * while an empty line returns false.
     */
    private fun askQuestion(
        reader: BufferedReader,
        question: String,
        defaultYes: Boolean
    ): Boolean {
        print(question)
        // print does not flush on its own, and without this the prompt may not appear before
        // readLine blocks.
        System.out.flush()
        val answer = reader.readLine()?.trim()?.lowercase() ?: ""
        return if (defaultYes) {
            answer !in listOf("n", "no")
        } else {
            answer in listOf("y", "yes")
        }
    }
}
