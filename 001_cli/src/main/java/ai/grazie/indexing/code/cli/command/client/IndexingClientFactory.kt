/*
 * Builds the indexing client for CLI commands, with one of two setups chosen by the injected
 * EmbarkCliConfig. When there is no local Embark section, the client is built directly on the API
 * gateway client. When one is present, a V5 HTTP client carrying the local service token is shared
 * by separate indexing and search clients that point at the local API URL.
 */
package ai.grazie.indexing.code.cli.command.client

import ai.grazie.api.gateway.client.SuspendableAPIGatewayClient
import ai.grazie.client.common.SuspendableHTTPClient
import ai.grazie.client.ktor.GrazieKtorHTTPClient
import ai.grazie.code.indexing.chunk.EmbarkIndexingClientConfig
import ai.grazie.code.indexing.client.EmbarkIndexingClient
import ai.grazie.code.indexing.core.utils.CombinedIndexingClient
import ai.grazie.code.indexing.core.utils.CombinedSearchClient
import ai.grazie.code.indexing.model.IndexAlias
import ai.grazie.code.indexing.model.index.OptimizationMode
import ai.grazie.code.indexing.model.snapshot.SnapshotIndexerType
import ai.grazie.indexing.code.cli.config.EmbarkCliConfig
import ai.grazie.indexing.code.cli.di.ApplicationDI
import ai.grazie.model.auth.GrazieAgent
import ai.grazie.model.auth.v5.AuthData
import ai.grazie.model.cloud.AuthType
import org.kodein.di.instance

object IndexingClientFactory {
  /**
   * Creates an [EmbarkIndexingClient] configured for the given [apiGatewayClient],
   * applying a 1-minute timeout override for local Embark environments.
   */
  fun create(
    apiGatewayClient: SuspendableAPIGatewayClient,
    indexingClientConfig: EmbarkIndexingClientConfig,
    indexAlias: IndexAlias,
    indexerType: SnapshotIndexerType,
    optimizationMode: OptimizationMode,
  ): EmbarkIndexingClient {
    // The config is resolved from ApplicationDI at call time, so the DI container must be
    // initialised before create is called.
    val config: EmbarkCliConfig by ApplicationDI.di.instance()
    // A null embarkLocal means no local endpoint is configured, so the method returns early with
    // the gateway-backed client.
    val embarkLocal = config.embarkLocal ?: return EmbarkIndexingClient(
      apiGatewayClient,
      indexingClientConfig,
      indexerType,
      indexAlias,
      optimizationMode,
    )

    // Only the first configured token is used. When the token configuration or its list is
    // missing, the JWT field becomes an empty string.
    val httpClient = SuspendableHTTPClient.WithV5(
      GrazieKtorHTTPClient.Client.withOneMinuteTimeout,
      AuthData(
        serviceTokenWithCustomerId = embarkLocal.serviceToken,
        grazieAuthJWTToken = embarkLocal.tokenConfiguration?.tokens?.firstOrNull() ?: "",
        grazieAgent = GrazieAgent("embark", "dev"),
      ),
    )
    // Both clients share this httpClient and use service auth against the same base URL.
    val indexClient = CombinedIndexingClient(embarkLocal.apiUrl, AuthType.Service, httpClient)
    val searchClient = CombinedSearchClient(embarkLocal.apiUrl, AuthType.Service, httpClient)

    return EmbarkIndexingClient(
      indexClient,
      searchClient,
      indexingClientConfig,
      indexerType,
      indexAlias,
      optimizationMode,
    )
  }
}
