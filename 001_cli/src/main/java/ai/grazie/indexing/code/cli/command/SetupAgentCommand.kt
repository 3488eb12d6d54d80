/*
 * Defines the `setup-agent` subcommand, which installs Embark's skills, hooks, instructions and
 * MCP registration into AI coding agents' configuration. `run` first validates options and makes
 * sure the embark alias exists. It then settles the prompts location, taking the flag over the
 * saved config and saving a new flag value. Next it chooses the target agents and downloads
 * prompts when needed. Finally it branches on whether `--agent` was given: a single-agent flow
 * without prompts, or an interactive flow that reads answers from stdin. The component flags are
 * not read directly but through computed properties, so both flows share the same defaults.
 */
package ai.grazie.indexing.code.cli.command

import ai.grazie.indexing.code.cli.command.install.AgentDetector
import ai.grazie.indexing.code.cli.command.install.AgentInstaller
import ai.grazie.indexing.code.cli.command.install.AgentType
import ai.grazie.indexing.code.cli.command.install.EmbarkAliasManager
import ai.grazie.indexing.code.cli.command.install.InstallResult
import ai.grazie.indexing.code.cli.command.install.InstallScope
import ai.grazie.indexing.code.cli.command.install.PromptsDownloader
import ai.grazie.indexing.code.cli.command.install.SkillContent
import ai.grazie.indexing.code.cli.config.EmbarkCliConfigManager
import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.core.ProgramResult
import com.github.ajalt.clikt.parameters.options.flag
import com.github.ajalt.clikt.parameters.options.option
import com.github.ajalt.clikt.parameters.types.choice
import java.io.BufferedReader
import java.io.InputStreamReader
import java.nio.file.Path
import java.nio.file.Paths
import org.slf4j.LoggerFactory

/**
 * Subcommand to set up Embark for AI coding agents.
 * Scans for installed agents, asks for scope (user/project) and which components
 * to install, and wires up the corresponding skills/hooks/instructions.
 */
class SetupAgentCommand : CliktCommand(
    name = "setup-agent",
    help = "Set up Embark for AI coding agents (skills, hooks, instructions, MCP)"
) {
    private val logger = LoggerFactory.getLogger(SetupAgentCommand::class.java)

    /**
     * Choices are keyed by enum constant name and matched case-insensitively, so the lowercase
     * names listed in the help text are accepted.
     */
    private val agent by option("--agent", help = "Specific agent to set up (${AgentType.entries.joinToString("|") { it.name.lowercase() }})")
        .choice(AgentType.entries.associateBy { it.name }, ignoreCase = true)

    private val scope by option("--scope", help = "Where to install: user (default, ~/<agent>/) or project (./<agent>/)")
        .choice(InstallScope.entries.associateBy { it.name }, ignoreCase = true)

    private val skills by option("--skills", help = "Install skills").flag()
    private val hooks by option("--hooks", help = "Install hooks").flag()
    private val instructions by option("--instructions", help = "Install EmbArk usage instructions into the agent's instruction file").flag()
    private val mcp by option("--mcp", help = "Register Embark as an MCP server in .mcp.json").flag()
    private val auto by option(
        "--auto",
        help = "Install hooks (incl. experimental reminder hooks), skills, and instructions. Does NOT register MCP — pass --mcp explicitly when you want it."
    ).flag()
    private val aggressive by option("--aggressive", help = "Install aggressive instructions that strongly prioritize semantic search over grep/text search").flag()
    private val experimentalSkills by option(
        "--experimental-skills",
        help = "Also install experimental skills (${SkillContent.EXPERIMENTAL_SKILL_NAMES.joinToString(", ")})"
    ).flag()
    private val experimentalHooks by option(
        "--experimental-hooks",
        help = "Also install experimental reminder hooks for Claude Code and Codex (PreToolUse on grep/rg/find + UserPromptSubmit). Capped at 5 reminders per 10 minutes. Customize the wording via --prompts-location (hooks/ folder)."
    ).flag()
    private val promptsLocation by option("--prompts-location", help = "GitHub URL for skills and instructions (e.g., https://github.com/example-org/agent-prompts or https://github.com/example-org/agent-prompts/tree/my-branch). Saved to config for future use.")
    private val nonInteractive by option("--non-interactive", help = "Run without prompts (requires --agent)").flag()

    /**
     * True when any of the four explicit component flags is set; `--auto`, `--aggressive` and the
     * experimental flags do not count here.
     */
    private val hasComponentFlags: Boolean
        get() = skills || hooks || instructions || mcp

    /**
     * Skills and hooks are on by default when no component flag is given. For example, `--mcp`
     * alone makes `hasComponentFlags` true, so skills and hooks are off and only MCP is installed,
     * while no flags at all give skills and hooks but neither instructions nor MCP.
     */
    private val installSkills: Boolean get() = auto || skills || !hasComponentFlags
    private val installHooks: Boolean get() = auto || hooks || !hasComponentFlags
    /**
     * Instructions come only from `--auto` or `--instructions`; the interactive flow can still
     * turn them on through its own question.
     */
    private val installInstructions: Boolean get() = auto || instructions
    /**
     * `--auto` deliberately leaves MCP out, so only `--mcp` enables it.
     */
    private val installMcp: Boolean get() = mcp
    private val installExperimentalHooks: Boolean get() = auto || experimentalHooks

    override fun run() {
        // Validate options
        if (nonInteractive && agent == null) {
            echo("Error: --non-interactive requires --agent", err = true)
            throw ProgramResult(1)
        }

        // A missing scope counts as USER here, so the generic agent is rejected unless `--scope
        // project` is passed explicitly.
        if (agent == AgentType.GENERIC && (scope ?: InstallScope.USER) == InstallScope.USER) {
            echo("Error: generic agent only supports project scope (use --scope project)", err = true)
            throw ProgramResult(1)
        }

        // The alias check runs before anything else; its message is shown only when an alias was
        // actually installed by this call.
        val aliasResult = EmbarkAliasManager.ensureEmbarkAlias()
        if (aliasResult.aliasInstalled) {
            echo(aliasResult.message)
        }

        // Resolve prompts location: CLI flag takes precedence over config
        val config = EmbarkCliConfigManager.loadFromDisk()
        // The flag wins over the saved config; the result is null when neither is set.
        val effectivePromptsLocation = promptsLocation ?: config.promptsLocation

        logger.debug(
            "Prompts location — CLI flag: {}, config: {}, effective: {}, bundled resources present: {}",
            promptsLocation, config.promptsLocation, effectivePromptsLocation,
            SkillContent.hasBundledResources()
        )

        // The config is written only when the flag is given and differs from the saved value,
        // which avoids a rewrite on every run.
        if (promptsLocation != null && promptsLocation != config.promptsLocation) {
            EmbarkCliConfigManager.saveLocally(config.copy(promptsLocation = promptsLocation))
            echo("Saved prompts-location: $promptsLocation")
        }

        // Project scope paths resolve against the working directory, so the command must be run
        // from the project root.
        val homeDir = Paths.get(System.getProperty("user.home"))
        val projectDir = Paths.get(System.getProperty("user.dir"))

        // Download prompts unless no location is configured and bundled resources are present.
        val selectedAgent = agent
        // This agent set only scopes the download. The interactive flow detects agents again with
        // the scope the user finally picks, which may differ from the USER fallback used here.
        val agentsToInstall = if (selectedAgent != null) {
            setOf(selectedAgent)
        } else {
            val detectionScope = scope ?: InstallScope.USER
            AgentDetector.detectAgents(homeDir, projectDir, detectionScope).map { it.type }.toSet()
        }
        // The download is skipped only when no location is set and bundled resources exist.
        // Otherwise `download` is called, possibly with a null location.
        if (effectivePromptsLocation == null && SkillContent.hasBundledResources()) {
            logger.debug("Skipping download: no prompts-location set and bundled resources are present")
        } else {
            logger.debug("Triggering download (effective location: {}, agents: {})", effectivePromptsLocation, agentsToInstall)
            PromptsDownloader.download(effectivePromptsLocation, agentsToInstall) { echo(it) }
        }

        // The branch is chosen by whether `--agent` was given; `--non-interactive` only affects
        // the validation above.
        if (selectedAgent != null) {
            val effectiveScope = scope ?: InstallScope.USER
            runNonInteractive(selectedAgent, effectiveScope, homeDir, projectDir, effectivePromptsLocation)
        } else {
            runInteractive(scope, homeDir, projectDir, effectivePromptsLocation)
        }
    }

    /**
     * Run with a specific agent and optional scope (no prompts).
     */
    private fun runNonInteractive(agentType: AgentType, effectiveScope: InstallScope, homeDir: Path, projectDir: Path, effectivePromptsLocation: String?) {
        // Runs the whole install for one agent and exits with code 1 when the installer reports
        // failure, so scripts can detect errors.
        echo("Setting up Embark for ${agentType.displayName}...")

        // The config path is resolved first because the instruction file path is derived from it.
        val configPath = AgentDetector.getConfigPath(agentType, homeDir, projectDir, effectiveScope)
        val instructionFilePath = AgentDetector.getInstructionFilePath(agentType, configPath, projectDir, effectiveScope)
        val skillsDir = AgentDetector.getSkillsDir(agentType, homeDir, projectDir, effectiveScope)
        // The arguments are positional, so their order must match `AgentInstaller.install`. The
        // computed properties supply the flag defaults here.
        val result = AgentInstaller.install(
            agentType, configPath, effectiveScope, projectDir, homeDir,
            installSkills, installHooks, installInstructions, installMcp, aggressive, instructionFilePath, skillsDir, effectivePromptsLocation, experimentalSkills, installExperimentalHooks
        )

        if (result.success) {
            echo("Success: ${result.message}")
            if (result.skillsInstalled.isNotEmpty()) {
                echo("  Skills installed: ${result.skillsInstalled.joinToString(", ")}")
            }
            if (result.hooksInstalled.isNotEmpty()) {
                echo("  Hooks installed: ${result.hooksInstalled.joinToString(", ")}")
            }
            if (result.instructionsInstalled) {
                echo("  Instructions installed: ${agentType.instructionFileName}${if (aggressive) " (aggressive)" else ""}")
            }
            if (result.mcpInstalled) {
                echo("  MCP server registered:")
                // The MCP message can span several lines; each line is indented under the heading.
                result.mcpMessage.lines().forEach { line ->
                    echo("    $line")
                }
            }
        } else {
            echo("Failed: ${result.message}", err = true)
            throw ProgramResult(1)
        }
    }

    /**
     * Run the interactive setup flow with scan, scope prompt, and component selection.
     */
    private fun runInteractive(scopeFromFlag: InstallScope?, homeDir: Path, projectDir: Path, effectivePromptsLocation: String?) {
        // A single reader is shared by all prompts, so buffered stdin is not lost between
        // questions.
        val reader = BufferedReader(InputStreamReader(System.`in`))

        // The user is asked for the scope only when `--scope` was not given.
        val scope = scopeFromFlag ?: askScope(reader)

        val detectedAgents = AgentDetector.detectAgents(homeDir, projectDir, scope)

        // With no agents found, the method prints guidance and returns normally, so the exit code
        // stays zero.
        if (detectedAgents.isEmpty()) {
            echo("No AI coding agents detected.")
            echo("")
            echo("Supported agents:")
            echo("  - Claude Code (~/.claude/)")
            echo("  - OpenAI Codex (~/.codex/)")
            echo("  - Amp (~/.amp/)")
            echo("  - Gemini Code Assist (~/.gemini/)")
            echo("  - IntelliJ AI Agent (~/.ai/)")
            echo("  - Junie CLI (~/.junie/)")
            echo("")
            echo("Install one of these agents first, then run `embark setup-agent` again.")
            echo("Or use `embark setup-agent --agent <name>` to set up a specific agent.")
            return
        }

        echo("")
        echo("Detected AI coding agents:")
        echo("")
        detectedAgents.forEach { agent ->
            val status = if (agent.isEmbarkInstalled) " (Embark already set up)" else ""
            echo("  - ${agent.type.displayName}$status")
        }
        echo("")

        // An explicit flag short-circuits the question, so the question is never asked when
        // `--instructions` or `--mcp` is set. Both answers apply to every agent set up below.
        val shouldInstallInstructions = installInstructions || askQuestion(reader, "Also install EmbArk usage instructions into agent instruction files? [Y/n] ", defaultYes = true)
        val shouldInstallMcp = installMcp || askQuestion(reader, "Also register Embark as an MCP server? [Y/n] ", defaultYes = true)

        val results = mutableListOf<InstallResult>()

        for (agent in detectedAgents) {
            // An agent that already has Embark defaults to "no" (reinstall), while a new one
            // defaults to "yes".
            val shouldSetup = if (agent.isEmbarkInstalled) {
                askQuestion(reader, "Embark is already set up for ${agent.type.displayName}. Reinstall? [y/N] ", defaultYes = false)
            } else {
                askQuestion(reader, "Set up Embark for ${agent.type.displayName}? [Y/n] ", defaultYes = true)
            }

            if (shouldSetup) {
                // Exceptions are caught per agent, so one failure does not stop the remaining
                // agents; a thrown agent adds nothing to `results`.
                try {
                    val instructionFilePath = AgentDetector.getInstructionFilePath(agent.type, agent.configPath, projectDir, scope)
                    val skillsDir = AgentDetector.getSkillsDir(agent.type, homeDir, projectDir, scope)
                    val result = AgentInstaller.install(
                        agent.type, agent.configPath, scope, projectDir, homeDir,
                        installSkills, installHooks, shouldInstallInstructions, shouldInstallMcp, aggressive, instructionFilePath, skillsDir, effectivePromptsLocation, experimentalSkills, installExperimentalHooks
                    )
                    results.add(result)

                    if (result.success) {
                        echo("  Set up ${agent.type.displayName}: ${result.message}")
                    } else {
                        echo("  Failed to set up ${agent.type.displayName}: ${result.message}", err = true)
                    }
                } catch (e: Exception) {
                    echo("  Error setting up ${agent.type.displayName}: ${e.message}", err = true)
                }
            } else {
                echo("Skipping ${agent.type.displayName}")
            }
        }

        echo("")
        echo("Setup complete.")
        echo("")

        // Only successful results are counted. Failures in this flow are reported but never change
        // the exit code.
        val successCount = results.count { it.success }
        if (successCount > 0) {
            echo("Successfully set up Embark for $successCount agent(s).")
            echo("")
            echo("Embark will run `embark index` on session start and end.")
            echo("You can also run it manually: embark index")
        }
    }

    /**
     * Ask the user for the install scope (user or project). Returns user on unrecognized input.
     */
    private fun askScope(reader: BufferedReader): InstallScope {
        // Anything other than "2" or "project" (case-insensitive), including an empty line or end
        // of input, gives USER.
        echo("Install scope:")
        echo("  1) user    - install into ~/.<agent>/ (applies to all projects)")
        echo("  2) project - install into ./.<agent>/ (this project only)")
        print("Choose scope [1]: ")
        System.out.flush()
        // `readLine` returns null at end of input, which is treated as an empty answer.
        val answer = reader.readLine()?.trim() ?: ""
        return when {
            answer == "2" || answer.equals("project", ignoreCase = true) -> InstallScope.PROJECT
            else -> InstallScope.USER
        }
    }

    /**
     * Returns the default on an empty answer or end of input. With `defaultYes = true`, "" gives
     * true and " No " gives false. With `defaultYes = false`, "" gives false and "YES" gives true.
     * Any other word counts as the opposite of the default only when it matches n/no or y/yes, so
     * "maybe" gives the default.
     */
    private fun askQuestion(reader: BufferedReader, question: String, defaultYes: Boolean): Boolean {
        print(question)
        System.out.flush()
        val answer = reader.readLine()?.trim()?.lowercase() ?: ""
        return if (defaultYes) answer != "n" && answer != "no" else answer == "y" || answer == "yes"
    }
}
