/*
 * Runs the doctor diagnostics in a fixed order (CLI version, update check, agents, authentication,
 * repository, index health, search) and prints a summary. Each check goes through command.runRow,
 * and its CheckStatus is appended to a shared list that renderSummary receives at the end. Later
 * rows depend on earlier ones through local variables that the row lambdas assign. The
 * authentication row supplies the API client and the repository row supplies the discovered
 * repository. If either is missing, the dependent rows are recorded as skipped and the summary is
 * rendered early.
 */
package ai.grazie.indexing.code.cli.command

import ai.grazie.api.gateway.client.SuspendableAPIGatewayClient
import ai.grazie.indexing.code.cli.BuildInfo
import ai.grazie.indexing.code.cli.LogConfiguration
import ai.grazie.indexing.code.cli.command.install.AgentDetector
import ai.grazie.indexing.code.cli.command.install.DetectedAgent
import ai.grazie.indexing.code.cli.command.install.InstallScope
import ai.grazie.indexing.code.cli.config.EmbarkCliConfig
import ai.grazie.indexing.code.cli.di.ApplicationDI
import ai.grazie.indexing.code.cli.view.ViewContext
import ai.grazie.indexing.code.cli.view.bold
import ai.grazie.indexing.code.cli.view.br
import ai.grazie.indexing.code.cli.view.print
import java.nio.file.Path
import java.nio.file.Paths
import org.kodein.di.instance

internal class DoctorCommandRun(
    private val command: DoctorCommand,
) {
    /**
     * File logging is set up before the config is resolved from the DI container, so any later
     * step can log to the file.
     */
    suspend operator fun invoke() {
        LogConfiguration.ensureFileLogging()
        val config: EmbarkCliConfig by ApplicationDI.di.instance()

        print { printHeader() }

        val results = mutableListOf<CheckStatus>()

        // 1. CLI version
        results += command.runRow("CLI version") { cliVersionRow(command, config) }

        // 2. Update check
        results += command.runRow("Update check") { updateCheckRow(command) }

        // 3. Agents — one row per detected agent
        val homeDir = Paths.get(System.getProperty("user.home"))
        // An empty path made absolute resolves to the process working directory, and repository
        // discovery uses it as the starting point.
        val cwd = Paths.get("").toAbsolutePath()
        // Detection uses the user install scope, so the agent rows report the user-level
        // configuration found from the home directory and cwd.
        val detectedAgents: List<DetectedAgent> = AgentDetector.detectAgents(homeDir, cwd, InstallScope.USER)

        if (detectedAgents.isNotEmpty()) {
            for (agent in detectedAgents) {
                results += command.runRow(agent.type.displayName) { agentRow(agent, homeDir, cwd, command) }
            }
        } else {
            // A single Agents row stands in when no agent is found, so the section always appears
            // in the summary.
            results += command.runRow("Agents") { agentsRow(command) }
        }

        // 4. Auth — sets the client used by the Index health and Search rows.
        var client: SuspendableAPIGatewayClient? = null
        results += command.runRow("Authentication") {
            val (result, httpClient) = authRow(command, config)
            // The client is set only when the login check returns one, so a failed login leaves it
            // null and triggers the skip branch below.
            if (httpClient != null) client = httpClient
            result
        }

        // Without a client the remaining checks are reported as skipped.
        if (client == null) {
            results += command.skipRow("Repository", "auth required")
            results += command.skipRow("Index health", "auth required")
            results += command.skipRow("Search", "auth required")
            // The early return means no later row runs without a client.
            command.renderSummary(results)
            return
        }

        // 5. Repository — stores the discovered repo for the rows below.
        var repo: DiscoveredRepository? = null
        results += command.runRow("Repository") {
            val (result, found) = repositoryRow(command, cwd)
            repo = found
            result
        }

        // 6. Index health — reuse the discovered repo
        val foundRepo = repo
        // Copying the captured var into a val lets the compiler smart-cast it to non-null for the
        // lambdas below.
        if (foundRepo == null) {
            results += command.skipRow("Index health", "no repository")
            results += command.skipRow("Search", "no repository")
            command.renderSummary(results)
            return
        }

        var indices = emptyList<Any?>()
        results += command.runRow("Index health") {
            // The second value from the index check is stored in indices, and nothing later in
            // this method reads it.
            val (result, found) = indexHealthRow(client, foundRepo, command)
            indices = found
            result
        }

        // 7. Search — reuse the discovered repo
        results += command.runRow("Search") {
            // Only the status is kept, and the second value returned by checkMcpPath is discarded.
            val (result, _) = searchRow(foundRepo, client, command, config)
            result
        }

        command.renderSummary(results)
    }

}

private fun ViewContext.printHeader() {
    bold("=== Embark Doctor ===")
    br()
}

// Each row hands on to its check in the *Check.kt files.
private fun cliVersionRow(command: DoctorCommand, config: EmbarkCliConfig) =
    command.ok("${BuildInfo.version} (channel: ${BuildInfo.channel}, env: ${config.env.id})")

private suspend fun updateCheckRow(command: DoctorCommand) = command.versionCheck()

private fun agentRow(agent: DetectedAgent, homeDir: Path, cwd: Path, command: DoctorCommand) =
    command.agentConfigCheck(agent, homeDir, cwd)

private fun agentsRow(command: DoctorCommand) = command.agentsCheck()

/**
 * Returns a pair of status and optional client, which the Authentication row destructures.
 */
private suspend fun authRow(command: DoctorCommand, config: EmbarkCliConfig) = command.loginCheck(config)

/**
 * Returns a pair of status and optional repository, which the Repository row destructures.
 */
private suspend fun repositoryRow(command: DoctorCommand, cwd: Path) = command.repositoryCheck(cwd)

private suspend fun indexHealthRow(client: SuspendableAPIGatewayClient?, repo: DiscoveredRepository, command: DoctorCommand) =
    command.indexCheck(client, repo)

private suspend fun searchRow(repo: DiscoveredRepository, client: SuspendableAPIGatewayClient?, command: DoctorCommand, config: EmbarkCliConfig) =
    command.checkMcpPath(repo, client, config)
