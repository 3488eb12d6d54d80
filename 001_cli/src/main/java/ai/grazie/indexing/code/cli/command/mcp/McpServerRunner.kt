/*
 * Serves code search to an MCP client over stdin and stdout, and can also list the indexed
 * repositories. `run` builds the server and registers the tool handlers. It then opens one session
 * on a stdio transport and suspends until that transport closes. A `code_search` call reads its
 * JSON arguments and finds the target repositories: an override URL, the client's roots, or the
 * working directory, with the result kept in `cachedRepositories`. It then searches each
 * repository through a client from `SearchClientFactory`, formats the hits as text and records
 * timing and outcome in `statsRecorder`. Handler failures are returned as `isError` results, not
 * thrown.
 */
package ai.grazie.indexing.code.cli.command.mcp

import ai.grazie.api.gateway.client.SuspendableAPIGatewayClient
import ai.grazie.code.indexing.ce.impl.EmbGitProvidersImpl
import ai.grazie.code.indexing.client.SearchParamsResolver
import ai.grazie.code.indexing.model.IndexAlias
import ai.grazie.code.indexing.model.ProductionIndices
import ai.grazie.code.indexing.model.search.IndexedRepository
import ai.grazie.code.indexing.model.search.SearchParams
import ai.grazie.code.indexing.model.search.SearchPipelineConfig
import ai.grazie.indexing.code.cli.BuildInfo
import ai.grazie.indexing.code.cli.command.DiscoveredRepository
import ai.grazie.indexing.code.cli.command.PathFilterNormalizer
import ai.grazie.indexing.code.cli.command.RendererMode
import ai.grazie.indexing.code.cli.command.RepositoryDiscovery
import ai.grazie.indexing.code.cli.command.SearchDefaults
import ai.grazie.indexing.code.cli.command.SearchResultFormatter
import ai.grazie.indexing.code.cli.command.client.SearchClientFactory
import ai.grazie.indexing.code.cli.command.install.SkillContent
import ai.grazie.indexing.code.cli.config.EmbarkCliEnvironment
import ai.grazie.indexing.code.cli.stats.StatsRecorder
import ai.grazie.model.cloud.exceptions.HTTPStatusException
import ai.grazie.model.cloud.paging.IterablePage
import ai.grazie.model.cloud.paging.IterableWithNext
import io.modelcontextprotocol.kotlin.sdk.server.Server
import io.modelcontextprotocol.kotlin.sdk.server.ServerOptions
import io.modelcontextprotocol.kotlin.sdk.server.ServerSession
import io.modelcontextprotocol.kotlin.sdk.server.StdioServerTransport
import io.modelcontextprotocol.kotlin.sdk.types.CallToolRequest
import io.modelcontextprotocol.kotlin.sdk.types.CallToolResult
import io.modelcontextprotocol.kotlin.sdk.types.Implementation
import io.modelcontextprotocol.kotlin.sdk.types.ServerCapabilities
import io.modelcontextprotocol.kotlin.sdk.types.TextContent
import io.modelcontextprotocol.kotlin.sdk.types.ToolSchema
import kotlinx.coroutines.Job
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.io.asSink
import kotlinx.io.asSource
import kotlinx.io.buffered
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.nio.file.Path
import java.nio.file.Paths

/**
 * Runs the MCP (Model Context Protocol) server over stdio transport.
 *
 * Tools:
 *  - `code_search`: only 'text' parameter required, with optional pathFilter, topK, revision, branch
 *  - `find_repositories`: registered only when multi-repo mode is enabled
 *
 * Repository discovery uses MCP roots protocol when available,
 * with fallback to CWD-based git remote detection.
 *
 * N.B. stdout is reserved for JSON-RPC protocol traffic.
 */
class McpServerRunner(
    private val apiGatewayClient: SuspendableAPIGatewayClient,
    private val environment: EmbarkCliEnvironment,
    private val statsRecorder: StatsRecorder,
    /**
     * Optional git remote URL override. When set, skips auto-discovery and uses this
     * URL directly for search targeting. The current working directory is still used
     * as the repo root for local path filtering.
     */
    private val gitRemoteUrlOverride: String? = null,
    private val indexAlias: IndexAlias = ProductionIndices.CodeBlocks,
    private val searchPipelineConfig: SearchPipelineConfig = SearchPipelineConfig.searchOnly,
    private val enableRemoteLogging: Boolean = false,
    private val repositoryRevision: String? = null,
    private val multiRepoEnabled: Boolean = false,
) {
    private val logger: Logger = LoggerFactory.getLogger(McpServerRunner::class.java)

    /** Cached discovered repositories — populated lazily on first tool call. */
    private var cachedRepositories: List<DiscoveredRepository>? = null

    /**
     * Start the MCP server and block until the session closes.
     */
    suspend fun run() {
        // The tool list is fixed once `run` has registered the handlers, so the capabilities
        // declare that the list never changes.
        val server = Server(
            serverInfo = Implementation(
                name = "embark-mcp",
                version = BuildInfo.version,
            ),
            options = ServerOptions(
                capabilities = ServerCapabilities(
                    tools = ServerCapabilities.Tools(listChanged = false),
                ),
            ),
        )

        // Register the code_search tool; descriptions are loaded through SkillContent.

        lateinit var session: ServerSession

        // The schema lists only `text` and `pathFilter`, but the handler also reads `topK`,
        // `revision` and `branch` if the client sends them. The lambda reads the lateinit
        // `session` when a call arrives, not at registration, so it depends on the assignment made
        // by `createSession` below.
        server.addTool(
            name = "code_search",
            description = SkillContent.loadMcpDescription("tool-description.txt"),
            inputSchema = ToolSchema(
                properties = buildJsonObject {
                    putJsonObject("text") {
                        put("type", "string")
                        put("description", SkillContent.loadMcpDescription("text-param-description.txt"))
                    }
                    putJsonObject("pathFilter") {
                        put("type", "string")
                        put("description", SkillContent.loadMcpDescription("pathFilter-param-description.txt"))
                    }
                },
                required = listOf("text"),
            ),
        ) { request -> handleSearchTool(request, session) }

        // With multi-repo mode off, this tool is not registered, and the client never sees it in
        // the tool list.
        if (multiRepoEnabled) {
            server.addTool(
                name = "find_repositories",
                description = "Find indexed repositories by name, or list them without a query.",
                inputSchema = ToolSchema(
                    properties = buildJsonObject {
                        putJsonObject("query") {
                            put("type", "string")
                            put("description", "Optional repository search query.")
                        }
                        putJsonObject("limit") {
                            put("type", "integer")
                            put("description", "Maximum number of repositories to return.")
                        }
                        putJsonObject("startAfter") {
                            put("type", "string")
                            put("description", "Repository id to start after for pagination.")
                        }
                    },
                    required = emptyList(),
                ),
            ) { request -> handleFindRepositoriesTool(request) }
        }

        // Both streams are buffered wrappers over the process's standard input and output, so the
        // JSON-RPC traffic uses the same streams that the process log must keep away from.
        val transport = StdioServerTransport(
            inputStream = System.`in`.asSource().buffered(),
            outputStream = System.out.asSink().buffered(),
        )

        logger.info("Starting MCP server over stdio")
        // Block until the session closes. The close callback is set before the transport starts,
        // since an input that ends at once closes it while createSession is still running.
        val done = Job()
        transport.onClose { done.complete() }
        session = server.createSession(transport)
        // This suspends until the `onClose` callback completes the job, and `run` returns at that
        // point.
        done.join()
    }

    /**
     * Checks `text` and resolves the optional arguments, then discovers repositories and runs one
     * search or a per-repository loop. It records stats with the elapsed milliseconds. Any
     * exception is logged, recorded as a failed search and returned as an error result, so the MCP
     * session keeps running.
     */
    private suspend fun handleSearchTool(request: CallToolRequest, session: ServerSession): CallToolResult {
        val startNanos = System.nanoTime()
        return try {
            val text = request.stringArg("text")
            // A missing, non-string or blank `text` returns an error result before discovery, and
            // no stats are recorded for it.
            if (text.isNullOrBlank()) {
                return CallToolResult(
                    content = listOf(TextContent("Error: 'text' parameter is required")),
                    isError = true,
                )
            }
            val pathFilter = request.stringArg("pathFilter")?.takeIf { it.isNotBlank() }
            // A missing or non-integer `topK` falls back to `SearchDefaults.TOP_K`. Zero or
            // negative values pass through without clamping.
            val topK = request.intArg("topK") ?: SearchDefaults.TOP_K
            // The order of precedence is the request argument, then the constructor's
            // `repositoryRevision`, then null. For example, a request with `revision` set to "   "
            // and a constructor revision of "abc" searches "abc".
            val revision = request.stringArg("revision")?.takeIf { it.isNotBlank() } ?: repositoryRevision
            val branch = request.stringArg("branch")?.takeIf { it.isNotBlank() }

            val repos = discoverRepositories(session)
            if (repos.isEmpty()) {
                return CallToolResult(
                    content = listOf(TextContent("Error: No repositories available for search. Please open a project directory with a Git remote configured.")),
                    isError = true,
                )
            }

            logger.info("Searching ${repos.size} repository/repositories for: $text")

            // With one repository, its search params are resolved here, outside any per-repository
            // catch, so a failure goes to the outer handler. With several repositories, each one
            // resolves its params inside the loop, so one failure does not stop the others.
            val (result, resultCount) = if (repos.size == 1) {
                val repo = repos.first()
                val paramsResolver = SearchParamsResolver(EmbGitProvidersImpl())
                val params = paramsResolver.resolve(repo.path, revision, branch)
                searchSingleRepo(repo, text, pathFilter, topK, params = params)
            } else {
                searchMultipleRepos(repos, text, pathFilter, topK, revision, branch)
            }

            // Integer division truncates, so an elapsed 2,999,999 ns is recorded as 2 ms.
            val durationMs = (System.nanoTime() - startNanos) / 1_000_000
            // For several repositories, `resultCount` is the total over all of them, including
            // repositories whose output was an error line.
            statsRecorder.recordSearch(
                query = text,
                repositoryUrls = repos.map { it.remoteUrl },
                revision = revision,
                pathFilter = pathFilter,
                resultCount = resultCount,
                durationMs = durationMs,
                success = true,
            )

            result
        } catch (e: Exception) {
            logger.error("Error in code_search", e)
            val durationMs = (System.nanoTime() - startNanos) / 1_000_000
            // The query is read again here because `text` is scoped to the try block. A missing
            // value becomes an empty string so that the failure is still recorded.
            val text = request.stringArg("text") ?: ""
            // The failure record omits repository URLs and result count. It carries an HTTP status
            // only when the exception is an `HTTPStatusException`, and null otherwise.
            statsRecorder.recordSearch(
                query = text,
                durationMs = durationMs,
                statusCode = (e as? HTTPStatusException)?.status,
                success = false,
                errorMessage = e.message,
            )
            CallToolResult(
                content = listOf(TextContent("Error: ${e.message}")),
                isError = true,
            )
        }
    }

    /**
     * Lists indexed repositories one page at a time, up to `limit` entries (50 by default).
     * `startAfter` is a cursor taken from the previous page's output, and any exception becomes an
     * error result.
     */
    private suspend fun handleFindRepositoriesTool(request: CallToolRequest): CallToolResult {
        return try {
            val query = request.stringArg("query")?.takeIf { it.isNotBlank() }
            val limit = request.intArg("limit") ?: 50
            val startAfter = request.stringArg("startAfter")?.takeIf { it.isNotBlank() }

            // A new `EmbArk` wrapper around the shared gateway client is created on every call.
            val result = SuspendableAPIGatewayClient.EmbArk(apiGatewayClient)
                .search()
                .getRepositories(
                    indexAlias = indexAlias,
                    page = IterablePage(startAfter, limit),
                    query = query,
                )

            CallToolResult(
                content = listOf(TextContent(formatRepositories(result, query))),
            )
        } catch (e: Exception) {
            logger.error("Error in find_repositories", e)
            CallToolResult(
                content = listOf(TextContent("Error: ${e.message}")),
                isError = true,
            )
        }
    }

    /**
     * Builds plain text for the tool result. For example, two repositories found for the query
     * "core" give a header "Repositories matching 'core':" followed by one "- repo (N snapshots,
     * descriptor)" line for each repository.
     */
    private fun formatRepositories(
        result: IterableWithNext<IndexedRepository>,
        query: String?,
    ): String {
        // An empty page returns this fixed text, even if `hasNext` is set.
        if (result.values.isEmpty()) return "No repositories found"

        val queryLabel = if (query.isNullOrBlank()) "" else " matching '$query'"
        return buildString {
            appendLine("Repositories$queryLabel:")
            result.values.joinTo(this, separator = "\n") {
                "- ${it.repository} (${it.snapshots.size} snapshots, ${it.indexDescriptor.name})"
            }
            // The hint names the last repository on this page, which the client passes back as
            // `startAfter` to get the next page.
            if (result.hasNext) {
                appendLine()
                append("More repositories are available. Use startAfter=${result.values.last().repository}")
            }
        }
    }

    /**
     * Discover repositories. Uses the MCP roots protocol if the client advertised support,
     * otherwise falls back to CWD-based discovery immediately.
     */
    private suspend fun discoverRepositories(session: ServerSession): List<DiscoveredRepository> {
        // The first successful discovery result is reused for the session lifetime. An empty CWD
        // result is not kept, so discovery runs again on the next call.
        cachedRepositories?.let { return it }

        // The override takes priority over roots and the working directory. It is cached at once,
        // so later calls never run discovery.
        if (gitRemoteUrlOverride != null) {
            val cwd = Paths.get("").toAbsolutePath()
            logger.info("Using git remote URL override: $gitRemoteUrlOverride (cwd: $cwd)")
            val result = listOf(RepositoryDiscovery.fromRemoteUrl(gitRemoteUrlOverride, cwd))
            cachedRepositories = result
            return result
        }

        // Roots are asked for only if the client declared the roots capability. A thrown error is
        // logged and treated like "nothing found", so the code falls back to the working
        // directory.
        val rootsDiscovered = if (session.clientCapabilities?.roots != null) {
            try {
                discoverFromRoots(session)
            } catch (e: Exception) {
                logger.error("Failed to discover repositories from roots, falling back to CWD discovery", e)
                null
            }
        } else {
            logger.info("Client did not advertise roots capability, using CWD discovery")
            null
        }

        if (rootsDiscovered != null) {
            cachedRepositories = rootsDiscovered
            return rootsDiscovered
        }

        val cwdResult = discoverFromCwd()
        if (cwdResult.isNotEmpty()) cachedRepositories = cwdResult
        return cwdResult
    }

    /**
     * Try to discover repositories using the MCP roots protocol.
     * Returns null on timeout, when no roots are given or nothing is found;
     * other errors propagate to the caller.
     */
    private suspend fun discoverFromRoots(session: ServerSession): List<DiscoveredRepository>? {
        // `withTimeoutOrNull` cancels `listRoots` after 10 seconds and yields null instead of
        // throwing, which the check below turns into a fallback.
        val result = withTimeoutOrNull(10_000L) {
            session.listRoots()
        }

        if (result == null) {
            logger.warn("listRoots timed out after 10000ms, falling back to CWD discovery")
            return null
        }

        val roots = result.roots
        if (roots.isEmpty()) {
            logger.warn("No roots provided by MCP client")
            return null
        }

        logger.info("Received ${roots.size} root(s) from MCP client")
        // An empty discovery result becomes null, so roots that hold no usable repository still
        // lead the caller to the working-directory fallback.
        return RootsRepositoryDiscovery.discover(roots).ifEmpty { null }
    }

    /**
     * Discover repositories from CWD using RepositoryDiscovery.
     */
    private suspend fun discoverFromCwd(): List<DiscoveredRepository> {
        // An empty relative path resolved to absolute gives the process's current working
        // directory.
        val cwd = Paths.get("").toAbsolutePath()
        logger.info("Attempting repository discovery from CWD: $cwd")
        // A null result means no repository could be derived from the working directory, and it is
        // reported to the caller as an empty list.
        val repo = RepositoryDiscovery.discoverFromPath(cwd)
        if (repo != null) {
            logger.info("Discovered repository from CWD: ${repo.repositoryId}")
            return listOf(repo)
        }

        logger.warn("No repository found at CWD: $cwd")
        return emptyList()
    }

    private suspend fun searchSingleRepo(
        repo: DiscoveredRepository,
        text: String,
        pathFilter: String?,
        topK: Int,
        params: SearchParams,
    ): Pair<CallToolResult, Int> {
        // A new search client is created on every call for this repository.
        val client = SearchClientFactory.create(repo, apiGatewayClient, searchPipelineConfig, environment)
        // The filter is normalized against this repository's local path before the search.
        val normalizedPathFilter = PathFilterNormalizer.normalize(pathFilter, repo.path)
        val result = client.search(
            indexAlias = indexAlias,
            query = text,
            topResultsCount = topK,
            pathFilter = normalizedPathFilter,
            params = params,
            enableRemoteLogging = enableRemoteLogging,
            minBlockSimilarity = SearchDefaults.MIN_SCORE,
        )

        // When the search returns no hits, this fixed message is returned with a count of 0, and
        // the formatter is not called.
        if (result.results.isEmpty()) {
            return CallToolResult(content = listOf(TextContent("No results found"))) to 0
        }

        // Snippets are capped at 1500 characters, and `topK` is passed on so the formatter knows
        // how many hits were requested.
        val formattedResults = SearchResultFormatter.formatResults(
            results = result.results,
            renderer = RendererMode.HYBRID,
            repo = repo,
            snippetMaxLength = 1500,
            topKRequested = topK,
        )

        return CallToolResult(content = listOf(TextContent(formattedResults))) to result.results.size
    }

    /**
     * Search multiple repositories one after another and aggregate results.
     *
     * For repos where pathFilter cannot resolve (e.g. an absolute path that doesn't exist
     * in that repo's root), the search is skipped.
     */
    private suspend fun searchMultipleRepos(
        repos: List<DiscoveredRepository>,
        text: String,
        pathFilter: String?,
        topK: Int,
        revision: String?,
        branch: String?,
    ): Pair<CallToolResult, Int> {
        // Each repository adds exactly one block: formatted hits, a no-results line, or an error
        // line.
        val aggregated = mutableListOf<String>()
        var totalResults = 0

        // Repositories are searched one at a time, in list order.
        for (repo in repos) {
            try {
                val paramsResolver = SearchParamsResolver(EmbGitProvidersImpl())
                val params = paramsResolver.resolve(repo.path, revision, branch)
                val client = SearchClientFactory.create(repo, apiGatewayClient, searchPipelineConfig, environment)
                val repoPathFilter = PathFilterNormalizer.normalize(pathFilter, repo.path)

                // A repository is skipped only when a filter was given, normalization returned
                // null for it, and the filter is absolute or ".". A relative filter that
                // normalizes to null is still searched, but with no path filter at all.
                if (pathFilter != null && repoPathFilter == null && pathFilter.isAbsoluteOrDot()) {
                    logger.debug("Skipping repo {} — pathFilter '{}' does not resolve inside it", repo.remoteUrl, pathFilter)
                    continue
                }

                val result = client.search(
                    indexAlias = indexAlias,
                    query = text,
                    topResultsCount = topK,
                    pathFilter = repoPathFilter,
                    params = params,
                    enableRemoteLogging = enableRemoteLogging,
                    minBlockSimilarity = SearchDefaults.MIN_SCORE,
                )

                // The count is added before formatting, so it also includes hits from a repository
                // whose formatting then throws.
                totalResults += result.results.size

                if (result.results.isNotEmpty()) {
                    val formatted = SearchResultFormatter.formatResults(
                        results = result.results,
                        renderer = RendererMode.HYBRID,
                        repo = repo,
                        showRepo = true,
                        snippetMaxLength = 1500,
                        topKRequested = topK,
                    )
                    aggregated.add(formatted)
                } else {
                    // This line carries no repository label, unlike the error block below.
                    aggregated.add("No results found.")
                }
            } catch (e: Exception) {
                // A failure in one repository is logged and recorded as an error block for that
                // repository, and the loop goes on to the next.
                logger.warn("Search failed for repository ${repo.remoteUrl}", e)
                // The label uses the repository name if there is one, and the remote URL
                // otherwise.
                val label = repo.name ?: repo.remoteUrl
                aggregated.add("## Repository: $label\n\nError: ${e.message}")
            }
        }

        // The blocks are joined with a Markdown horizontal rule. If every repository was skipped,
        // the text is empty.
        val combined = aggregated.joinToString("\n\n---\n\n")
        return CallToolResult(content = listOf(TextContent(combined))) to totalResults
    }

    /**
     * Returns true if the path filter is an absolute path or "." — i.e., it points
     * to a specific location rather than a repo-relative pattern that could legitimately
     * not match in another repo.
     */
    private fun String.isAbsoluteOrDot(): Boolean {
        // Surrounding spaces are ignored, so " ./ " counts as a dot. If the string is not a valid
        // path, `Path.of` throws an `InvalidPathException`, which the per-repository catch reports
        // as that repository's error.
        val trimmed = trim()
        return trimmed == "." || trimmed == "./" || Path.of(trimmed).isAbsolute
    }

    /**
     * Extract a string argument from a CallToolRequest.
     * The arguments are a JsonObject from the MCP SDK.
     */
    private fun CallToolRequest.stringArg(name: String): String? {
        // JSON objects, arrays and explicit JSON null all yield null here, so callers treat them
        // the same as a missing argument.
        val jsonElement = arguments?.get(name)
        return (jsonElement as? JsonPrimitive)?.contentOrNull
    }

    private fun CallToolRequest.intArg(name: String): Int? {
        val jsonElement = arguments?.get(name)
        // This yields null for absent, non-primitive, fractional or out-of-range values, which the
        // callers replace with their defaults.
        return (jsonElement as? JsonPrimitive)?.intOrNull
    }
}
