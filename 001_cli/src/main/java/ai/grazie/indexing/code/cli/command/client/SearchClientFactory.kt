/*
 * Builds a search client for one discovered repository, and provides a helper that shortens text
 * at a line boundary. create picks the backend search API in a fixed precedence: a local Embark
 * endpoint from the DI config first, then the gateway wrapped for trace capture, then the
 * gateway's plain search client. It combines that API with a snippet provider that reads the
 * repository's files through Git-aware document providers.
 */
package ai.grazie.indexing.code.cli.command.client

import ai.grazie.api.gateway.client.SuspendableAPIGatewayClient
import ai.grazie.client.common.SuspendableHTTPClient
import ai.grazie.client.ktor.GrazieKtorHTTPClient
import ai.grazie.code.indexing.advsearch.snippets.DocumentProviderSnippetProvider
import ai.grazie.code.indexing.ce.impl.EmbDocumentProviderImpl
import ai.grazie.code.indexing.ce.impl.EmbFileSystemProviderImpl
import ai.grazie.code.indexing.client.EmbarkSearchClient
import ai.grazie.code.indexing.core.utils.CombinedSearchClient
import ai.grazie.code.indexing.model.client.StableSearchClient
import ai.grazie.code.indexing.model.repository.RepositoryIdProvider
import ai.grazie.code.indexing.model.search.SearchPipelineConfig
import ai.grazie.code.indexing.provider.EmbarkRankingProvider
import ai.grazie.code.indexing.vcs.localChanges.GitCleanRevisionFileProvider
import ai.grazie.code.indexing.vcs.localChanges.GitLocalFilesDocumentProvider
import ai.grazie.indexing.code.cli.command.DiscoveredRepository
import ai.grazie.indexing.code.cli.config.EmbarkCliConfig
import ai.grazie.indexing.code.cli.config.EmbarkCliEnvironment
import ai.grazie.indexing.code.cli.di.ApplicationDI
import ai.grazie.model.auth.GrazieAgent
import ai.grazie.model.auth.v5.AuthData
import ai.grazie.model.cloud.AuthType
import org.kodein.di.instance

object SearchClientFactory {
  /**
   * Creates an [EmbarkSearchClient] configured for the given [repo]. When [traceIdRecorder]
   * is non-null the HTTP client is wrapped in a [TraceCapturingHttpClient] that reports
   * captured trace ids to the supplied callback.
   *
   * @param repo the repository whose local files are searchable.
   * @param apiGatewayClient the API Gateway client.
   * @param searchPipelineConfig the AdvSearch pipeline configuration.
   * @param environment the resolved environment.
   * @param traceIdRecorder optional callback invoked with each captured trace id.
   */
  fun create(
    repo: DiscoveredRepository,
    apiGatewayClient: SuspendableAPIGatewayClient,
    searchPipelineConfig: SearchPipelineConfig,
    environment: EmbarkCliEnvironment,
    traceIdRecorder: ((String?) -> Unit)? = null,
  ): EmbarkSearchClient {
    // This single instance is passed to both GitLocalFilesDocumentProvider and
    // GitCleanRevisionFileProvider below, so they share it.
    val documentProvider = EmbDocumentProviderImpl()
    val rankingProvider = environment.rerankUrl?.let {
      EmbarkRankingProvider(it, apiGatewayClient.httpClient)
    }
    val config: EmbarkCliConfig by ApplicationDI.di.instance()
    // In the elvis chain, a configured embarkLocal wins even when traceIdRecorder is set, because
    // tracing is then applied inside that branch. The gateway options are reached only when
    // embarkLocal is null.
    val searchApiClient: StableSearchClient =
      config.embarkLocal?.let { embarkLocal ->
        val baseHttpClient = SuspendableHTTPClient.WithV5(
          GrazieKtorHTTPClient.Client.withOneMinuteTimeout,
          AuthData(
            serviceTokenWithCustomerId = embarkLocal.serviceToken,
            grazieAuthJWTToken = embarkLocal.tokenConfiguration?.tokens?.firstOrNull() ?: "",
            grazieAgent = GrazieAgent("embark", "dev"),
          ),
        )
        // With a null recorder, the untraced base client is used unchanged.
        val httpClient =
          traceIdRecorder?.let { TraceCapturingHttpClient(baseHttpClient, it) } ?: baseHttpClient
        CombinedSearchClient(embarkLocal.apiUrl, AuthType.Service, httpClient)
      }
        ?: traceIdRecorder?.let {
          // Reached only when there is no local config and the recorder is non-null. It rebuilds a
          // combined search client from the gateway's own URL, auth type and HTTP client, so that
          // its calls pass through trace capture.
          CombinedSearchClient(
            apiGatewayClient.serverUrl,
            apiGatewayClient.authType,
            TraceCapturingHttpClient(apiGatewayClient.httpClient, it),
          )
        }
        ?: SuspendableAPIGatewayClient.EmbArk(apiGatewayClient).search()

    return EmbarkSearchClient(
      apiGatewayClient,
      object : RepositoryIdProvider {
        // Adapts the discovered repository's id to the suspend interface that the search client
        // expects.
        override suspend fun repositoryId(): String = repo.repositoryId
      },
      DocumentProviderSnippetProvider(
        repo.path,
        GitLocalFilesDocumentProvider(
          documentProvider,
          GitCleanRevisionFileProvider(
            repo.path,
            EmbFileSystemProviderImpl(),
            documentProvider,
          ),
        ),
      ),
      searchPipelineConfig,
      searchApiClient,
    )
  }
}

/**
 * Shortens content to at most maxLength characters before the ellipsis, preferring to cut at the
 * last line break. For example, "ab\ncdef" with maxLength 5 is longer than 5, finds the newline at
 * index 2 and returns "ab...".
 */
fun truncateContent(content: String, maxLength: Int): String {
  if (content.length <= maxLength) return content

  // lastIndexOf with a start index searches backward from maxLength inclusive, so a newline
  // exactly at maxLength counts.
  val lastNewline = content.lastIndexOf('\n', maxLength)
  // A result of -1 (no newline) or 0 (newline at the start) falls back to a hard cut at maxLength,
  // so the output never has an empty prefix.
  val cutPoint = if (lastNewline > 0) lastNewline else maxLength

  // The newline itself is excluded from the cut, and the appended "..." can make the result up to
  // three characters longer than maxLength.
  return content.substring(0, cutPoint) + "..."
}
