/*
 * Runs one semantic search from the command line: it sets up file logging, authenticates, finds
 * the repository and the revision and branch to search, queries through a client built by
 * SearchClientFactory, records stats and prints the results as JSON or formatted text. run()
 * drives the whole flow in that order, and it applies the local service override before the config
 * is read from the DI container. In verbose mode the client records each trace id in a list, and
 * these ids are later matched in order to the HTTP_CALL_ trace steps. Both successful and failed
 * searches are recorded with their elapsed time before any output is printed.
 */
package ai.grazie.indexing.code.cli.command

import ai.grazie.code.indexing.ce.impl.EmbGitProvidersImpl
import ai.grazie.code.indexing.client.EmbarkSearchClient
import ai.grazie.code.indexing.client.SearchParamsResolver
import ai.grazie.code.indexing.model.IndexAlias
import ai.grazie.code.indexing.model.cli.CliEvent
import ai.grazie.indexing.code.cli.LogConfiguration
import ai.grazie.indexing.code.cli.command.client.SearchClientFactory
import ai.grazie.indexing.code.cli.command.util.CliExitException
import ai.grazie.indexing.code.cli.command.util.IsLoggedInGuard
import ai.grazie.indexing.code.cli.command.util.handleError
import ai.grazie.indexing.code.cli.command.util.printError
import ai.grazie.indexing.code.cli.config.EmbarkCliConfig
import ai.grazie.indexing.code.cli.di.ApplicationDI
import ai.grazie.indexing.code.cli.stats.StatsRecorder
import ai.grazie.indexing.code.cli.view.print
import ai.grazie.indexing.code.cli.view.text
import ai.grazie.model.cloud.exceptions.HTTPStatusException
import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.parameters.arguments.argument
import com.github.ajalt.clikt.parameters.options.default
import com.github.ajalt.clikt.parameters.options.defaultLazy
import com.github.ajalt.clikt.parameters.options.flag
import com.github.ajalt.clikt.parameters.options.option
import com.github.ajalt.clikt.parameters.types.enum
import com.github.ajalt.clikt.parameters.types.int
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import java.nio.file.Path
import java.nio.file.Paths
import org.kodein.di.instance
import org.slf4j.LoggerFactory

/**
 * Performs semantic search against the indexed codebase
 */
class SearchCommand : CliktCommand(
    name = "search",
    help = "Search for code using semantic search",
) {
    /**
     * The default "." means the current directory; an empty value is only possible when it is set
     * explicitly, and discoverRepository rejects that case.
     */
    val projectPath: String by option("--project-path", help = "Path to a local project", envvar = "PROJECT_PATH")
        .default(".")

    /**
     * When this is non-empty it takes priority over projectPath in discoverRepository.
     */
    private val gitRemoteUrl: String? by option(
        "--git-remote-url",
        help = "Repository URL (overrides repository id derived from --project-path if both are set)",
        envvar = "GIT_REMOTE_URL",
    )

    val query: String by argument(help = "The semantic search query string")

    val indexAlias: IndexAlias by option(
        "--index-alias", help = "Index alias to search (e.g., code-blocks, symbols, files)", envvar = "INDEX_ALIAS"
    )
        .indexAlias()
        .default(defaultIndexAlias)

    /**
     * The config is only read when --limit and TOP_K are both absent; the fallback order is
     * config.limit, then SearchDefaults.TOP_K.
     */
    val topK: Int by option("--limit", help = "Number of results to return", envvar = "TOP_K")
        .int()
        .defaultLazy {
            val config: EmbarkCliConfig by ApplicationDI.di.instance()
            config.limit ?: SearchDefaults.TOP_K
        }

    val jsonOutput: Boolean by option("--json-output", help = "Output results as JSON", envvar = "JSON_OUTPUT").flag()

    val revision: String? by option(
        "--revision",
        help = "Limit search to specific revision (defaults to config repository-revision or latest indexed)",
        envvar = "REVISION",
    )

    val pathFilter: String? by option(
        "--path-filter", "-p", help = "File path filter for narrowing down search scope", envvar = "PATH_FILTER"
    )

    val branch: String? by option(
        "--branch",
        help = "Limit search to specific remote branch (case-insensitive, partial match)",
        envvar = "BRANCH",
    )

    val renderer: RendererMode by option(
        "--renderer", help = "Output renderer: hybrid (default), code_snippet, or filenames"
    )
        .enum<RendererMode>(ignoreCase = true)
        .default(RendererMode.HYBRID)

    /**
     * When the option is not given, the config value is used if present, and FAST otherwise.
     */
    val reranker: RerankerMode by option(
        "--reranker", help = "Reranker mode: off, fast (default), or best"
    )
        .enum<RerankerMode>(ignoreCase = true)
        .defaultLazy {
            val config: EmbarkCliConfig by ApplicationDI.di.instance()
            // Case is ignored, as for the --reranker option; valueOf throws on unknown names.
            config.reranker?.let { name -> RerankerMode.valueOf(name.uppercase()) } ?: RerankerMode.FAST
        }

    val verbose: Boolean by option(
        "--verbose", "-v", help = "Enable verbose logging to the EmbArk logs directory", envvar = "VERBOSE"
    ).flag()

    val enableRemoteLogging: Boolean by option(
        "--enable-remote-logging", help = "Allow search operations to be logged on the server", envvar = "EMBARK_REMOTE_LOGGING"
    ).flag()

    // Hidden options for local/service mode
    val localApiUrl: String? by option(
        "--local-api-url", help = "Local server API URL (for service use)", hidden = true
    )
    /**
     * The override is only applied when both hidden options are given; a single one on its own is
     * ignored.
     */
    val localServiceToken: String? by option(
        "--local-service-token", help = "Local server service token (for service use)", hidden = true
    )
    // Internal mutable state for JSON output formatting
    var useJsonPrettyPrint: Boolean = false

    override fun run() = runBlocking {
        if (verbose) {
            LogConfiguration.enableVerboseFileLogging()
        } else {
            LogConfiguration.ensureFileLogging()
        }

        // This is done before the config is fetched from ApplicationDI below, so that lookup runs
        // after any override.
        if (localApiUrl != null && localServiceToken != null) {
            ApplicationDI.overrideLocalEnvironment(localApiUrl!!, localServiceToken!!)
        }

        val config: EmbarkCliConfig by ApplicationDI.di.instance()
        // A null result from authentication ends the command without searching.
        val apiGatewayClient = IsLoggedInGuard.authenticate(config, jsonOutput) ?: return@runBlocking

        // Discover repository from option or path
        val projectDir = Paths.get(projectPath)
        val repo = discoverRepository(projectDir)

        // Resolve search params (revision, branch) based on repo state
        val effectiveRevision = revision ?: config.repositoryRevision
        // An explicit --revision wins over config.repositoryRevision; the branch is passed through
        // as given, and it may be null.
        val searchParams = SearchParamsResolver(EmbGitProvidersImpl())
            .resolve(repo.path, effectiveRevision, branch)

        // The list exists only in verbose mode; otherwise the client gets a null callback, and no
        // ids are kept.
        val capturedTraceIds = if (verbose) mutableListOf<String?>() else null
        val pipelineConfig = reranker.toSearchPipelineConfig(topK)
        val client = SearchClientFactory.create(
            repo,
            apiGatewayClient,
            pipelineConfig,
            config.env,
            capturedTraceIds?.let { ids -> { ids.add(it) } },
        )

        // This line is shown only in text mode with debug logging on for searchLogger.
        if (!jsonOutput && searchLogger.isDebugEnabled) {
            print {
                text("Searching index '${indexAlias.id}' for repository '${repo.remoteUrl}' for query '$query' with topK=$topK")
            }
        }

        val statsRecorder: StatsRecorder by ApplicationDI.di.instance()
        val startNanos = System.nanoTime()
        // The normalized filter is both sent to the client and recorded in the stats, so the two
        // always agree.
        val normalizedPathFilter = PathFilterNormalizer.normalize(pathFilter, repo.path)
        val result = try {
            // Remote logging is on if either the flag or config.remoteLogging is true; a null
            // config value counts as off.
            val shouldLogRemotely = enableRemoteLogging || config.remoteLogging == true
            val searchResult = client.search(
                indexAlias,
                query,
                topK,
                normalizedPathFilter,
                searchParams,
                shouldLogRemotely,
                SearchDefaults.MIN_SCORE,
            )
            // The integer division truncates to whole milliseconds; for example, 2_499_999 ns
            // becomes 2 ms.
            val durationMs = (System.nanoTime() - startNanos) / 1_000_000
            statsRecorder.recordSearch(query, listOf(repo.remoteUrl), effectiveRevision, normalizedPathFilter, searchResult.results.size, durationMs, success = true)
            searchResult
        } catch (e: HTTPStatusException.NotFound) {
            val durationMs = (System.nanoTime() - startNanos) / 1_000_000
            statsRecorder.recordSearch(query, listOf(repo.remoteUrl), effectiveRevision, normalizedPathFilter, null, durationMs, e.status, success = false, errorMessage = e.description ?: e.message)
            handleNotFoundError(e)
            return@runBlocking
        } catch (e: Exception) {
            val durationMs = (System.nanoTime() - startNanos) / 1_000_000
            // A status is recorded only when the failure is an HTTPStatusException; for any other
            // exception it is null.
            statsRecorder.recordSearch(query, listOf(repo.remoteUrl), effectiveRevision, normalizedPathFilter, null, durationMs, (e as? HTTPStatusException)?.status, success = false, errorMessage = e.message)
            handleError(e, jsonOutput)
        }

        if (verbose && !jsonOutput) {
            val totalMs = (System.nanoTime() - startNanos) / 1_000_000
            // The counter advances only on HTTP_CALL_ steps, so the nth such step gets the nth
            // captured id. For example, steps HTTP_CALL_0, RERANK and HTTP_CALL_1 with ids [a, b]
            // give HTTP_CALL_1 the id b. A missing id adds no suffix.
            var httpCallIndex = 0
            result.trace?.forEach { step ->
                val timings = step.timings.entries.joinToString(", ") { "${it.key}=${it.value}ms" }
                val traceSuffix = if (step.step.startsWith("HTTP_CALL_")) {
                    capturedTraceIds?.getOrNull(httpCallIndex++)?.let { ", traceId=$it" } ?: ""
                } else ""
                println("${step.step}: $timings$traceSuffix")
            }
            if (reranker != RerankerMode.OFF) {
                printRerankStats(result)
            }
            println("Search completed in ${totalMs}ms, ${result.results.size} results")
        }
        if (jsonOutput) {
            // useJsonPrettyPrint defaults to false, so the event is printed as compact single-line
            // JSON.
            val json = Json { prettyPrint = useJsonPrettyPrint }
            val event = CliEvent.SearchResult(result.results, "Search completed successfully")
            println(json.encodeToString(CliEvent.serializer(), event))
        } else {
            // A blank formatter result is replaced by a rephrasing hint instead of printing empty
            // output.
            val output = SearchResultFormatter.formatResults(result.results, renderer, topKRequested = topK)
            if (output.isBlank()) {
                println("No relevant results found. Try rephrasing your query.")
            } else {
                println(output)
            }
        }
    }

    /**
     * Prints one summary line comparing the candidates before reranking with the final results; it
     * needs candidatesBeforeRerank and prints a notice when that is null.
     */
    fun printRerankStats(result: EmbarkSearchClient.AggregatedSearchResult) {
        val candidatesBefore = result.candidatesBeforeRerank
        if (candidatesBefore == null) {
            println("Reranker (${reranker.name.lowercase()}): no rerank data available")
            return
        }
        val resultsAfter = result.results
        // The rerank time is the sum of the timings of the first trace step not named HTTP_CALL_0;
        // when there is no trace or no such step, "?" is printed.
        val rerankTrace = result.trace?.firstOrNull { it.step != "HTTP_CALL_0" }
        val rerankTimeMs = rerankTrace?.timings?.values?.sum()
        val candidateCount = candidatesBefore.size
        val resultCount = resultsAfter.size

        // The map is keyed by sourcePosition; if two candidates share a position, toMap keeps the
        // later index.
        val originalOrder = candidatesBefore.mapIndexed { idx, r -> r.result.sourcePosition to idx }.toMap()
        // This counts the results whose index differs from their candidate index, and skips
        // results that were not among the candidates. For example, candidates [A, B, C] and
        // results [B, A] give B 1→0 and A 0→1, so 2 are reordered.
        val reorderedCount = resultsAfter.mapIndexedNotNull { newIdx, r ->
            val oldIdx = originalOrder[r.result.sourcePosition] ?: return@mapIndexedNotNull null
            if (oldIdx != newIdx) newIdx else null
        }.size

        println("Reranker (${reranker.name.lowercase()}): ${rerankTimeMs ?: "?"}ms, $candidateCount candidates → $resultCount results, $reorderedCount reordered")
    }

    /**
     * The repository is chosen in this order: an explicit remote URL, then an error for an empty
     * projectPath, then detection from the directory.
     */
    suspend fun discoverRepository(projectDir: Path): DiscoveredRepository = try {
        when {
            !gitRemoteUrl.isNullOrEmpty() -> RepositoryDiscovery.fromRemoteUrl(gitRemoteUrl!!, projectDir)
            projectPath.isEmpty() -> printError(
                "No repository configured. Use --git-remote-url or --project-path",
                jsonOutput
            )

            else -> RepositoryDiscovery.discoverFromPath(projectDir) ?: printError(
                "Could not detect repository at '$projectPath'. Use --git-remote-url to specify manually.",
                jsonOutput
            )
        }
    } catch (e: Exception) {
        // Any exception thrown inside the when block, including one from printError or
        // RepositoryDiscovery, is passed to handleError.
        handleError(e, jsonOutput)
    }

    /**
     * In JSON mode this prints an event with an empty result list and returns normally, so run()
     * ends without an exit exception. In text mode it prints the message and throws
     * CliExitException(1).
     */
    suspend fun handleNotFoundError(e: HTTPStatusException.NotFound) {
        if (jsonOutput) {
            val json = Json { prettyPrint = useJsonPrettyPrint }
            val message = e.description ?: "Repository or index not found"
            val event = CliEvent.SearchResult(emptyList(), message)
            println(json.encodeToString(CliEvent.serializer(), event))
            return
        }

        print {
            text(e.description ?: "Repository or index not found")
        }

        throw CliExitException(1)
    }
}

/**
 * This logger is used only for the debug-level check in run() that decides whether the search
 * summary line is printed.
 */
internal val searchLogger = LoggerFactory.getLogger(SearchCommand::class.java)
