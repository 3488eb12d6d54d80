/*
 * Resolves the repository to index from a local path or an explicit remote URL, authenticates, and
 * hands the path and repository id to an indexing client. That client is built for the chosen
 * index alias with the default indexer type and optimization mode. The index call is timed, and
 * the outcome is recorded through StatsRecorder on failure as well as success, before any output
 * is produced. The result is then reported as nothing (--silent), a JSON object (--json-output),
 * or two plain lines, with a different message when the revision was already indexed.
 */
package ai.grazie.indexing.code.cli.command

import ai.grazie.code.indexing.chunk.EmbarkIndexingClientConfig
import ai.grazie.code.indexing.model.IndexAlias
import ai.grazie.code.indexing.model.index.OptimizationMode
import ai.grazie.code.indexing.model.snapshot.SnapshotIndexerType
import ai.grazie.indexing.code.cli.LogConfiguration
import ai.grazie.indexing.code.cli.command.client.IndexingClientFactory
import ai.grazie.indexing.code.cli.command.util.IsLoggedInGuard
import ai.grazie.indexing.code.cli.command.util.handleError
import ai.grazie.indexing.code.cli.command.util.printError
import ai.grazie.indexing.code.cli.config.EmbarkCliConfig
import ai.grazie.indexing.code.cli.di.ApplicationDI
import ai.grazie.indexing.code.cli.stats.StatsRecorder
import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.parameters.options.default
import com.github.ajalt.clikt.parameters.options.flag
import com.github.ajalt.clikt.parameters.options.option
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.kodein.di.instance
import java.nio.file.Path
import java.nio.file.Paths

/**
 * Indexes the checked-out revision of the current repository. The agent hooks run it with --silent at session
 * start and end, so it must be quiet and cheap when the revision is already indexed.
 */
class IndexCommand : CliktCommand(
    name = "index",
    help = "Index the current revision of the repository for semantic search",
) {
    /**
     * Resolved with Paths.get, so the default '.' is the working directory the command was started
     * in.
     */
    private val projectPath: String by option("--project-path", help = "Path to a local project", envvar = "PROJECT_PATH")
        .default(".")

    /**
     * When non-empty it replaces path-based discovery; the project path is still passed along as
     * the local folder.
     */
    private val gitRemoteUrl: String? by option(
        "--git-remote-url",
        help = "Repository URL (overrides repository id derived from --project-path if both are set)",
        envvar = "GIT_REMOTE_URL",
    )

    private val indexAlias: IndexAlias by option(
        "--index-alias", help = "Index alias to build (e.g., code-blocks, symbols, files)", envvar = "INDEX_ALIAS"
    ).indexAlias().default(defaultIndexAlias)

    private val jsonOutput: Boolean by option("--json-output", help = "Output results as JSON", envvar = "JSON_OUTPUT").flag()

    private val silent: Boolean by option("--silent", help = "Print nothing on standard output").flag()

    private val verbose: Boolean by option(
        "--verbose", "-v", help = "Enable verbose logging to the EmbArk logs directory", envvar = "VERBOSE"
    ).flag()

    // Hidden options for local/service mode
    private val localApiUrl: String? by option("--local-api-url", help = "Local server API URL (for service use)", hidden = true)
    /**
     * The local environment override applies only when both hidden options are given; one alone is
     * ignored.
     */
    private val localServiceToken: String? by option("--local-service-token", help = "Local server service token (for service use)", hidden = true)

    override fun run() = runBlocking {
        if (verbose) LogConfiguration.enableVerboseFileLogging() else LogConfiguration.ensureFileLogging()
        if (localApiUrl != null && localServiceToken != null) {
            ApplicationDI.overrideLocalEnvironment(localApiUrl!!, localServiceToken!!)
        }
        val config: EmbarkCliConfig by ApplicationDI.di.instance()
        // The jsonOutput flag lets authentication report its failure in the selected format; a
        // null client ends the command.
        val apiGatewayClient = IsLoggedInGuard.authenticate(config, jsonOutput) ?: return@runBlocking
        val repo = discoverRepository(Paths.get(projectPath))
        val client = IndexingClientFactory.create(
            apiGatewayClient, EmbarkIndexingClientConfig(), indexAlias, SnapshotIndexerType.DEFAULT, OptimizationMode.DEFAULT,
        )

        val statsRecorder: StatsRecorder by ApplicationDI.di.instance()
        // The nanoTime difference is divided by 1_000_000 to get milliseconds, e.g. 2_345_000_000
        // ns gives 2345 ms.
        val startNanos = System.nanoTime()
        val result = try {
            client.index(repo.path, repo.repositoryId)
        } catch (e: Exception) {
            // A failure is recorded with no revision and with the elapsed time before handleError
            // takes over, so failed runs still appear in the stats.
            statsRecorder.recordIndexing(repo.remoteUrl, null, (System.nanoTime() - startNanos) / 1_000_000, success = false, errorMessage = e.message)
            handleError(e, jsonOutput)
        }
        val durationMs = (System.nanoTime() - startNanos) / 1_000_000
        // Stats are written even with --silent, because recording happens before the output
        // choice.
        statsRecorder.recordIndexing(repo.remoteUrl, result.revision, durationMs, success = true)

        // Revisions are shortened to their first 12 characters in the message only; the JSON
        // object keeps the full revision.
        val message = if (result.alreadyIndexed) {
            "Revision ${result.revision.take(12)} is already indexed in '${indexAlias.id}'"
        } else {
            "Indexed ${result.files} files (${result.chunks} chunks) of revision ${result.revision.take(12)} into '${indexAlias.id}' in ${durationMs}ms"
        }
        when {
            // --silent wins over --json-output when both are set.
            silent -> Unit
            jsonOutput -> println(buildJsonObject {
                put("repositoryId", repo.repositoryId)
                put("repositoryUrl", repo.remoteUrl)
                put("revision", result.revision)
                put("branch", result.branch)
                put("alreadyIndexed", result.alreadyIndexed)
                put("files", result.files)
                put("chunks", result.chunks)
                put("message", message)
            })
            else -> println("Repository: ${repo.remoteUrl}\n$message")
        }
    }

    private suspend fun discoverRepository(projectDir: Path): DiscoveredRepository {
        val repo = try {
            if (!gitRemoteUrl.isNullOrEmpty()) RepositoryDiscovery.fromRemoteUrl(gitRemoteUrl!!, projectDir)
            else RepositoryDiscovery.discoverFromPath(projectDir)
        } catch (e: Exception) {
            handleError(e, jsonOutput)
        }
        // Discovery that returns null, rather than throwing, ends in printError with a hint to
        // pass --git-remote-url; thrown failures go to handleError.
        return repo ?: printError("Could not detect repository at '$projectPath'. Use --git-remote-url to specify manually.", jsonOutput)
    }
}
