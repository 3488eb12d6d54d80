package ai.grazie.indexing.code.cli.command.install

import ai.grazie.indexing.code.cli.EmbarkPaths
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import org.slf4j.LoggerFactory
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.readText
import kotlin.io.path.writeText

/**
 * Manages embark's MCP server registration in various AI agent config files.
 *
 * Uses a hybrid approach:
 * - CLI-first: runs the agent's own `mcp add` command (Claude, Amp, Gemini, Codex)
 * - File-fallback: directly modifies config JSON when the CLI fails to run or exits with an error
 * - File-only: agents with no MCP CLI (IntelliJ, Junie, Mistral, generic) always edit the config file directly
 */
object McpConfigManager {

    private val logger = LoggerFactory.getLogger(McpConfigManager::class.java)

    private const val MCP_SERVERS_KEY = "mcpServers"
    private const val EMBARK_SERVER_KEY = "embark"

    // --- Public API ---

    /**
     * Add embark MCP server registration, preferring the agent's CLI command.
     * Falls back to direct JSON file editing if the CLI is absent or fails.
     *
     * @return Pair of (success, message)
     */
    fun addEmbarkMcp(agentType: AgentType, scope: InstallScope, projectDir: Path): Pair<Boolean, String> {
        val cliCommand = buildAddCommand(agentType, scope)

        // No CLI for this agent — go straight to file-based install
        if (cliCommand == null) {
            return addEmbarkMcpViaFile(agentType, scope, projectDir)
        }

        return try {
            // Joined only for the message shown to the user; arguments with spaces are not quoted,
            // so the string is not a reliable shell command.
            val commandStr = cliCommand.joinToString(" ")
            val result = runCliCommand(cliCommand, projectDir)

            when {
                result.exitCode == 0 ->
                    true to "Ran: $commandStr\n${result.output.takeIf { it.isNotBlank() }.orEmpty()}"

                // Checked only after a non-zero exit: an "already exists" message means the server
                // is registered, so this reports failure without touching the config file, unlike
                // other errors which fall back to a file write.
                result.output.contains("already exists", ignoreCase = true) ->
                    false to "MCP server already registered"

                else -> {
                    // CLI present but reported a non-zero exit: fall back to file write
                    logger.warn("{} mcp add failed (exit {}): {}", agentType.cliName, result.exitCode, result.output)
                    addEmbarkMcpViaFile(agentType, scope, projectDir)
                }
            }
        } catch (e: Exception) {
            logger.warn("Failed to run {} CLI, falling back to file-based install: {}", agentType.cliName, e.message)
            addEmbarkMcpViaFile(agentType, scope, projectDir)
        }
    }

    /**
     * Remove embark MCP server registration.
     * Tries the agent's CLI `remove` command first; falls back to direct JSON file editing.
     *
     * @return Pair of (success, message)
     */
    fun removeEmbarkMcp(agentType: AgentType, scope: InstallScope, projectDir: Path): Pair<Boolean, String> {
        val cliCommand = buildRemoveCommand(agentType, scope)

        // No CLI for this agent — go straight to file-based removal
        if (cliCommand == null) {
            return removeEmbarkMcpViaFile(agentType, scope, projectDir)
        }

        return try {
            val result = runCliCommand(cliCommand, projectDir)

            // Any non-zero exit falls back to file removal; a CLI that fails because nothing was
            // registered ends with the file path reporting "No MCP server registration to remove".
            if (result.exitCode == 0) {
                true to "MCP server removed via ${agentType.cliName}"
            } else {
                logger.warn("{} mcp remove failed (exit {}): {}", agentType.cliName, result.exitCode, result.output)
                removeEmbarkMcpViaFile(agentType, scope, projectDir)
            }
        } catch (e: Exception) {
            logger.warn("Failed to run {} CLI, falling back to file-based removal: {}", agentType.cliName, e.message)
            removeEmbarkMcpViaFile(agentType, scope, projectDir)
        }
    }

    /**
     * Build the CLI command for adding embark as an MCP server.
     * Returns null if this agent doesn't support CLI-based MCP registration.
     */
    private fun buildAddCommand(agentType: AgentType, scope: InstallScope): List<String>? {
        val serverName = EMBARK_SERVER_KEY
        val embarkCmd = resolveEmbarkCommand(scope)

        return when (agentType) {
            AgentType.CLAUDE -> {
                val scopeFlag = if (scope == InstallScope.USER) "user" else "project"
                listOf("claude", "mcp", "add", "--scope", scopeFlag, serverName, "--", embarkCmd, "mcp")
            }
            AgentType.CODEX -> {
                // The Codex CLI is only used for user scope.
                // For project scope we fall through to the JSON-file fallback.
                if (scope != InstallScope.PROJECT) {
                    listOf("codex", "mcp", "add", serverName, "--", embarkCmd, "mcp")
                } else {
                    null
                }
            }
            AgentType.AMP -> {
                // Amp has no user-scope flag; omitting --workspace means user scope.
                val scopeFlags = if (scope == InstallScope.PROJECT) listOf("--workspace") else emptyList()
                listOf("amp", "mcp", "add") + scopeFlags + listOf(serverName, "--", embarkCmd, "mcp")
            }
            AgentType.GEMINI -> {
                val scopeFlag = if (scope == InstallScope.USER) "user" else "project"
                listOf("gemini", "mcp", "add", "--scope", scopeFlag, serverName, "--", embarkCmd, "mcp")
            }
            // No known MCP CLI for these agents — use file-based install
            AgentType.INTELLIJ, AgentType.JUNIE, AgentType.MISTRAL, AgentType.GENERIC -> null
        }
    }

    /**
     * Build the CLI command for removing embark MCP registration.
     * Returns null if this agent doesn't support CLI-based MCP removal.
     */
    private fun buildRemoveCommand(agentType: AgentType, scope: InstallScope): List<String>? {
        val serverName = EMBARK_SERVER_KEY

        return when (agentType) {
            AgentType.CLAUDE -> {
                val scopeFlag = if (scope == InstallScope.USER) "user" else "project"
                listOf("claude", "mcp", "remove", "--scope", scopeFlag, serverName)
            }
            AgentType.CODEX -> {
                // The Codex CLI is only used for user scope; skip CLI for project scope.
                if (scope != InstallScope.PROJECT) {
                    listOf("codex", "mcp", "remove", serverName)
                } else {
                    null
                }
            }
            // Amp and Gemini removal ignores scope, unlike Claude, which passes --scope.
            AgentType.AMP -> listOf("amp", "mcp", "remove", serverName)
            AgentType.GEMINI -> listOf("gemini", "mcp", "remove", serverName)
            // No known MCP CLI for these agents — use file-based removal
            AgentType.INTELLIJ, AgentType.JUNIE, AgentType.MISTRAL, AgentType.GENERIC -> null
        }
    }

    /**
     * Fall back to directly editing the agent's JSON config file to register embark MCP.
     */
    private fun addEmbarkMcpViaFile(agentType: AgentType, scope: InstallScope, projectDir: Path): Pair<Boolean, String> {
        // The home directory comes from the JVM property, so it follows any -Duser.home override.
        val homeDir = Path.of(System.getProperty("user.home"))
        val configPath = getConfigFilePath(agentType, scope, homeDir, projectDir)
            ?: return false to "Cannot determine MCP config path for ${agentType.displayName}"

        val config = readConfig(configPath)
        val (updatedConfig, added) = addEmbarkServer(config, scope)

        return if (added) {
            writeConfig(configPath, updatedConfig)
            val note = codexProjectScopeNote(agentType, scope)
            true to "MCP server registered in $configPath$note"
        } else {
            false to "MCP server already registered"
        }
    }

    /**
     * Codex's CLI-based registration is only used for user scope; for project
     * scope the entry is written to the project's `.mcp.json`. Surface that to the
     * user along with its limitations.
     */
    private fun codexProjectScopeNote(agentType: AgentType, scope: InstallScope): String =
        if (agentType == AgentType.CODEX && scope == InstallScope.PROJECT) {
            "\n  Note: Codex only half-supports project-level .mcp.json — it parses the file but does not surface the server in `codex mcp list`. Use --scope user for full support."
        } else {
            ""
        }

    /**
     * Fall back to directly editing the agent's JSON config file to remove embark MCP.
     */
    private fun removeEmbarkMcpViaFile(agentType: AgentType, scope: InstallScope, projectDir: Path): Pair<Boolean, String> {
        val homeDir = Path.of(System.getProperty("user.home"))
        val configPath = getConfigFilePath(agentType, scope, homeDir, projectDir)
            ?: return false to "Cannot determine MCP config path for ${agentType.displayName}"

        val config = readConfig(configPath)
        val (updatedConfig, removed) = removeEmbarkServer(config)

        return if (removed) {
            writeConfig(configPath, updatedConfig)
            true to "MCP server removed from $configPath"
        } else {
            false to "No MCP server registration to remove"
        }
    }

    // --- Config File Paths ---

    /**
     * Get the MCP config file path for an agent.
     */
    fun getConfigFilePath(agentType: AgentType, scope: InstallScope, homeDir: Path, projectDir: Path): Path? {
        // IntelliJ uses a custom .ai/mcp/mcp.json structure instead of standard .mcp.json
        if (agentType == AgentType.INTELLIJ) {
            // Any scope other than PROJECT is treated as user scope, rooted at the home directory.
            val baseDir = if (scope == InstallScope.PROJECT) projectDir else homeDir
            return baseDir.resolve(".ai").resolve("mcp").resolve("mcp.json")
        }

        // Junie uses .junie/mcp/mcp.json instead of standard .mcp.json
        if (agentType == AgentType.JUNIE) {
            val baseDir = if (scope == InstallScope.PROJECT) projectDir else homeDir
            return baseDir.resolve(".junie").resolve("mcp").resolve("mcp.json")
        }

        return when {
            // For project scope every remaining agent, including Codex and Mistral, shares the
            // same .mcp.json in projectDir.
            scope == InstallScope.PROJECT ->
                projectDir.resolve(".mcp.json")
            // Claude Code: user-level MCP stored in ~/.claude/mcp.json, not ~/.claude/.mcp.json
            agentType == AgentType.CLAUDE ->
                homeDir.resolve(".claude").resolve("mcp.json")
            else ->
                homeDir.resolve(agentType.configDotDirName).resolve(".mcp.json")
        }
    }

    // --- Config Read / Write ---

    /**
     * Read the MCP config JSON file. Returns empty JsonObject if not found; a file that does not
     * parse is an error, so a later write never replaces the user's config.
     */
    fun readConfig(configPath: Path): JsonObject {
        if (!Files.exists(configPath)) return JsonObject(emptyMap())
        return try {
            // A file whose top level is valid JSON but not an object also throws here.
            Json.parseToJsonElement(configPath.readText()).jsonObject
        } catch (e: Exception) {
            error("Cannot parse $configPath: ${e.message?.lines()?.first()}")
        }
    }

    /**
     * Write the MCP config JSON file with pretty printing.
     */
    fun writeConfig(configPath: Path, config: JsonObject) {
        // parent is null for a bare file name, in which case no directories are created.
        configPath.parent?.let { Files.createDirectories(it) }
        val json = Json { prettyPrint = true }
        // Trailing newline keeps the file ending POSIX-style.
        configPath.writeText(json.encodeToString(JsonObject.serializer(), config) + "\n")
    }

    // --- JSON Manipulation ---

    private fun hasEmbarkServer(config: JsonObject): Boolean {
        val mcpServers = config[MCP_SERVERS_KEY]?.jsonObject ?: return false
        return mcpServers.containsKey(EMBARK_SERVER_KEY)
    }

    private fun addEmbarkServer(config: JsonObject, scope: InstallScope): Pair<JsonObject, Boolean> {
        // Idempotent: an existing "embark" entry is never overwritten, even if its command differs
        // from what would be written now.
        if (hasEmbarkServer(config)) return config to false

        val mcpServers = config[MCP_SERVERS_KEY]?.jsonObject?.toMutableMap()
            ?: mutableMapOf()

        mcpServers[EMBARK_SERVER_KEY] = createEmbarkServerEntry(scope)

        // Starting from a copy of the whole config keeps every other top-level key and other
        // server entries unchanged.
        val updatedConfig = config.toMutableMap()
        updatedConfig[MCP_SERVERS_KEY] = JsonObject(mcpServers)

        return JsonObject(updatedConfig) to true
    }

    private fun removeEmbarkServer(config: JsonObject): Pair<JsonObject, Boolean> {
        // A config whose "mcpServers" is missing counts as nothing to remove; if it is present but
        // not an object, jsonObject throws.
        val mcpServers = config[MCP_SERVERS_KEY]?.jsonObject ?: return config to false
        if (!mcpServers.containsKey(EMBARK_SERVER_KEY)) return config to false

        val updatedServers = mcpServers.toMutableMap()
        updatedServers.remove(EMBARK_SERVER_KEY)

        val updatedConfig = config.toMutableMap()
        // The key is dropped entirely rather than left as an empty object, so removing the last
        // server does not leave an empty "mcpServers" block behind.
        if (updatedServers.isEmpty()) {
            updatedConfig.remove(MCP_SERVERS_KEY)
        } else {
            updatedConfig[MCP_SERVERS_KEY] = JsonObject(updatedServers)
        }

        return JsonObject(updatedConfig) to true
    }

    private fun createEmbarkServerEntry(scope: InstallScope): JsonObject = buildJsonObject {
        put("type", "stdio")
        put("command", resolveEmbarkCommand(scope))
        putJsonArray("args") { add("mcp") }
    }

    internal fun resolveEmbarkCommand(scope: InstallScope = InstallScope.USER): String {
        // For project-level MCP configs (.mcp.json), use the bare command name
        // so the config is portable across machines and git checkouts
        if (scope == InstallScope.PROJECT) return "embark"

        // Resolve the absolute path of the embark binary for reliable MCP server startup.
        //
        // Resolution order:
        // 1. Standard install dir — embark, then embark-eap
        // 2. Current process command — if running as embark or embark-eap
        // 3. Legacy install dir — embark, then embark-eap
        // 4. PATH lookup via `which` / `where`
        // 5. Bare `embark` — last resort, relies on PATH
        val installDir = EmbarkPaths.resolveInstallDir()
        val legacyDir = EmbarkPaths.getLegacyInstallDir()
        val wrapperPath = installDir.resolve("embark")
        val binaryNamePath = installDir.resolve("embark-eap")

        if (Files.exists(wrapperPath) && Files.isExecutable(wrapperPath)) {
            // toRealPath follows symlinks, so the registered command points at the real file even
            // if the install dir holds a link.
            val resolved = wrapperPath.toRealPath().toString()
            logger.debug("Resolved embark binary from standard install dir: {}", resolved)
            return resolved
        }
        if (Files.exists(binaryNamePath) && Files.isExecutable(binaryNamePath)) {
            val resolved = binaryNamePath.toRealPath().toString()
            logger.debug("Resolved embark binary from standard install dir: {}", resolved)
            return resolved
        }

        // Check current process command
        val currentBinary = ProcessHandle.current().info().command().orElse(null)
        if (currentBinary != null) {
            val binaryName = Path.of(currentBinary).fileName.toString()
            // Only trusted when the process itself is an embark launcher; when running under a JVM
            // the command is the java binary and this step is skipped.
            if (binaryName == "embark" || binaryName == "embark-eap") {
                // Unlike the install-dir branches this does not follow symlinks, so a symlinked
                // launcher is recorded as the link path itself.
                val resolved = Path.of(currentBinary).toAbsolutePath().normalize().toString()
                logger.debug("Resolved embark binary from current process: {}", resolved)
                return resolved
            }
        }

        // Legacy install dir
        val legacyWrapper = legacyDir.resolve("embark")
        val legacyBinary = legacyDir.resolve("embark-eap")
        if (Files.exists(legacyWrapper) && Files.isExecutable(legacyWrapper)) {
            val resolved = legacyWrapper.toRealPath().toString()
            logger.debug("Resolved embark binary from legacy install dir: {}", resolved)
            return resolved
        }
        if (Files.exists(legacyBinary) && Files.isExecutable(legacyBinary)) {
            val resolved = legacyBinary.toRealPath().toString()
            logger.debug("Resolved embark binary from legacy install dir: {}", resolved)
            return resolved
        }

        // Fallback: try which (where on Windows)
        val whichCmd = if (System.getProperty("os.name").lowercase().contains("win")) {
            listOf("where", "embark")
        } else {
            listOf("which", "embark")
        }
        try {
            val process = ProcessBuilder(whichCmd)
                .redirectErrorStream(true)
                .start()
            val output = process.inputStream.bufferedReader().readText().trim()
            if (process.waitFor() == 0 && output.isNotEmpty()) {
                // `where` can print several matches, one per line; the first one wins, matching
                // PATH order.
                val resolved = output.lines().first().trim()
                logger.debug("Resolved embark binary via which: {}", resolved)
                return resolved
            }
        } catch (_: Exception) {
            // which/where not available
        }

        // Last resort — bare command name
        logger.debug("Could not resolve embark binary path, falling back to 'embark'")
        // EMBARK_SERVER_KEY happens to equal the bare command name "embark"; changing the server
        // key would also change this fallback.
        return EMBARK_SERVER_KEY
    }

    private data class CliResult(val exitCode: Int, val output: String)

    private fun runCliCommand(command: List<String>, workingDir: Path): CliResult {
        logger.debug("Running: {}", command.joinToString(" "))
        val process = ProcessBuilder(command)
            .directory(workingDir.toFile())
            .redirectErrorStream(true)
            .start()

        /**
         * Output is drained to EOF before waitFor so a chatty CLI cannot block on a full pipe;
         * stderr is merged in, so "already exists" detection in addEmbarkMcp sees messages from
         * either stream.
         */
        val output = process.inputStream.bufferedReader().readText()
        val exitCode = process.waitFor()
        logger.debug("Exit code: {}, output: {}", exitCode, output.trim())
        return CliResult(exitCode, output.trim())
    }
}
