/*
 * Implements the `status` CLI command, which reports which code indices exist for one repository.
 * `run` sets up file logging and starts an update check. It then applies any hidden local API
 * override, resolves the config from DI and authenticates. Next it finds the repository, fetches
 * its indices and prints them as one JSON event or as formatted text. The override must happen
 * before the DI lookup, because the config is resolved from the already-overridden container.
 */
package ai.grazie.indexing.code.cli.command

import ai.grazie.code.indexing.model.IndexAvailability
import ai.grazie.code.indexing.model.cli.CliEvent
import ai.grazie.indexing.code.cli.LogConfiguration
import ai.grazie.indexing.code.cli.command.util.IsLoggedInGuard
import ai.grazie.indexing.code.cli.command.util.UpdateChecker
import ai.grazie.indexing.code.cli.command.util.handleError
import ai.grazie.indexing.code.cli.command.util.printError
import ai.grazie.indexing.code.cli.config.EmbarkCliConfig
import ai.grazie.indexing.code.cli.di.ApplicationDI
import ai.grazie.indexing.code.cli.view.bold
import ai.grazie.indexing.code.cli.view.br
import ai.grazie.indexing.code.cli.view.newline
import ai.grazie.indexing.code.cli.view.print
import ai.grazie.indexing.code.cli.view.text

import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.parameters.options.default
import com.github.ajalt.clikt.parameters.options.flag
import com.github.ajalt.clikt.parameters.options.option

import java.nio.file.Path
import java.nio.file.Paths
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.kodein.di.instance
import org.slf4j.LoggerFactory

class StatusCommand : CliktCommand(
    help = "Show indexing status for the current repository",
    name = "status"
) {

    /**
     * Defaults to ".", so without the flag the repository is looked up from the current working
     * directory.
     */
    internal val projectPath by option("--project-path", help = "Path to a local project", envvar = "PROJECT_PATH")
        .default(".")

    /**
     * When non-empty, this takes priority over `projectPath` in `discoverRepository`, though
     * `projectDir` is still passed along.
     */
    private val gitRemoteUrl by option(
        "--git-remote-url",
        help = "Repository URL (overrides repository id derived from --project-path if both are set)",
        envvar = "GIT_REMOTE_URL"
    )

    /**
     * Stays null when omitted and is handed unchanged to `getIndices`.
     */
    internal val indexAlias by option(
        "--index-alias",
        help = "Restrict status to a single index alias (e.g. code-blocks, symbols, files). Lists all indices if omitted.",
        envvar = "INDEX_ALIAS"
    ).indexAlias()

    /**
     * Also passed to the login guard and both error helpers, so their output follows the same
     * mode. In JSON mode the update notice is never printed, because `run` returns before reaching
     * it.
     */
    internal val jsonOutput by option("--json-output", help = "Output results as JSON", envvar = "JSON_OUTPUT").flag()

    internal val verbose by option(
        "--verbose",
        "-v",
        help = "Enable verbose logging to the EmbArk logs directory",
        envvar = "VERBOSE"
    ).flag()

    // Local API override for service use
    internal val localApiUrl by option("--local-api-url", help = "Local server API URL (for service use)", hidden = true)
    /**
     * This and `localApiUrl` work only as a pair. If just one is given, the override is skipped
     * without any message.
     */
    internal val localServiceToken by option("--local-service-token", help = "Local server service token (for service use)", hidden = true)

    override fun run() = runBlocking {
        if (verbose) {
            LogConfiguration.enableVerboseFileLogging()
        } else {
            LogConfiguration.ensureFileLogging()
        }
        // Started in the `runBlocking` scope before the slower steps, so it runs alongside them.
        // Its result is read only at the end of text output.
        val updateCheck = UpdateChecker.checkAsync(this)

        // Apply local environment overrides before DI initialization
        val apiUrl = localApiUrl
        val serviceToken = localServiceToken
        if (apiUrl != null && serviceToken != null) {
            ApplicationDI.overrideLocalEnvironment(apiUrl, serviceToken)
        }

        // Initialize DI after potential local environment override
        val config: EmbarkCliConfig by ApplicationDI.di.instance()

        // A null client ends the command here, before any repository lookup or index request.
        val client = IsLoggedInGuard.authenticate(config, jsonOutput) ?: return@runBlocking

        val projectDir = Paths.get(projectPath)
        val repo = discoverRepository(projectDir)

        val indices = try {
            val searchClient = client.indexing().search()
            searchClient.getIndices(repo.repositoryId, indexAlias)
        } catch (e: Exception) {
            handleError(e, jsonOutput)
        }

        if (jsonOutput) {
            // With `prettyPrint` off, the whole event comes out as a single line on stdout.
            val json = Json { prettyPrint = false }
            val event = CliEvent.StatusResult(
                repositoryId = repo.repositoryId,
                repositoryUrl = repo.remoteUrl,
                indices = indices,
                message = if (indices.isEmpty()) "No indices found" else "Status retrieved successfully"
            )
            println(json.encodeToString(CliEvent.serializer(), event))
            return@runBlocking
        }

        renderStatus(repo, indices)
        UpdateChecker.printUpdateNotice(updateCheck)
    }

    private suspend fun renderStatus(
        repo: DiscoveredRepository,
        indices: List<IndexAvailability>
    ) {
        print {
            bold("=== Embark Index Status ===")
            br()
            text("Repository:    ${repo.remoteUrl}"); newline()
            text("Repository id: ${repo.repositoryId}"); br()

            if (indices.isEmpty()) {
                text("No indices found for this repository.")
                newline()
            } else {
                // Formats in the machine's default time zone. For example, `createdAt.millis` of 0
                // in a UTC zone prints as "1970-01-01 00:00".
                val dateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneId.systemDefault())
                for (availability in indices) {
                    bold("Index: ${availability.indexAlias.id}")
                    newline()
                    if (availability.snapshots.isEmpty()) {
                        text("  (no snapshots)")
                        newline()
                    } else {
                        for (snapshot in availability.snapshots) {
                            val dateStr = dateFormatter.format(Instant.ofEpochMilli(snapshot.createdAt.millis))
                            // Snapshots with no branches show a dash instead of an empty field.
                            val branches = if (snapshot.branches.isEmpty()) "—" else snapshot.branches.joinToString(", ")
                            // `take(12)` shortens the revision to at most 12 characters; shorter
                            // revisions are printed whole.
                            text("  - revision ${snapshot.revision.take(12)}  created $dateStr  clusters ${snapshot.clusters}  size ${snapshot.totalSizeKB}KB  branches $branches")
                            newline()
                        }
                    }
                    newline()
                }
            }
        }
    }

    /**
     * Checks sources in order: explicit remote URL, then project path, else an error. Because
     * `projectPath` defaults to ".", the last branch is reached only when an empty path is given
     * explicitly. Exceptions thrown inside the `when` go to `handleError`.
     */
    private suspend fun discoverRepository(projectDir: Path): DiscoveredRepository {
        return try {
            when {
                // `!!` is needed because a delegated option property can't be smart-cast after the
                // `isNullOrEmpty` check.
                !gitRemoteUrl.isNullOrEmpty() -> RepositoryDiscovery.fromRemoteUrl(gitRemoteUrl!!, projectDir)
                projectPath.isNotEmpty() -> {
                    RepositoryDiscovery.discoverFromPath(projectDir)
                        ?: printError("Could not detect repository at '$projectPath'. Use --git-remote-url to specify manually.", jsonOutput)
                }
                else -> printError("No repository configured. Use --git-remote-url or --project-path", jsonOutput)
            }
        } catch (e: Exception) {
            handleError(e, jsonOutput)
        }
    }
}

private val statusLogger = LoggerFactory.getLogger(StatusCommand::class.java)
