package ai.grazie.indexing.code.cli.command

import ai.grazie.api.gateway.client.SuspendableAPIGatewayClient
import ai.grazie.code.indexing.ce.impl.EmbGitProvidersImpl
import ai.grazie.code.indexing.client.SearchParamsResolver
import ai.grazie.code.indexing.model.ProductionIndices
import ai.grazie.code.indexing.model.search.SearchPipelineConfig
import ai.grazie.indexing.code.cli.command.client.SearchClientFactory
import ai.grazie.indexing.code.cli.config.EmbarkCliConfig

/**
 * Smoke-tests the search path used by MCP: the search-only pipeline config,
 * [EmbGitProvidersImpl] and [SearchParamsResolver].
 *
 * "0 results" is reported as a warning, not as a failure.
 */
internal suspend fun DoctorCommand.checkMcpPath(
    repository: DiscoveredRepository,
    client: SuspendableAPIGatewayClient?,
    config: EmbarkCliConfig
): Pair<CheckStatus, Int> {
    val pipeline = SearchPipelineConfig.searchOnly
    // client must already be set; a null client fails here with a NullPointerException before any
    // search runs.
    val searchClient = SearchClientFactory.create(repository, client!!, pipeline, config.env)
    val params = SearchParamsResolver(EmbGitProvidersImpl()).resolve(
        repository.path,
        config.repositoryRevision,
        null,
    )
    // Timing starts after client and parameter setup, so the reported time covers only the search
    // call.
    val started = System.nanoTime()
    val response = searchClient.search(
        indexAlias = ProductionIndices.CodeBlocks,
        query = SMOKE_QUERY,
        topResultsCount = 3,
        pathFilter = null,
        params = params,
        enableRemoteLogging = false,
        minBlockSimilarity = SearchDefaults.MIN_SCORE,
    )
    // Integer division truncates to whole milliseconds: 2,999,999 ns reports 2ms.
    val millis = (System.nanoTime() - started) / 1_000_000
    val size = response.results.size
    // Only the result count decides between warn and ok.
    return if (size == 0) {
        warn("0 results for '$SMOKE_QUERY' in ${millis}ms (MCP path reachable)")
    } else {
        ok("$size results for '$SMOKE_QUERY' in ${millis}ms (MCP path reachable)")
    } to size
}

/**
 * Query of the MCP path smoke search, also named in its result messages.
 */
private const val SMOKE_QUERY = "function"
