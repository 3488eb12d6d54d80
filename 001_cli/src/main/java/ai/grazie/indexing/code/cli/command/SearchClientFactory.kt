/*
 * Builds a search client bound to one discovered repository, joining the caller's API gateway
 * client and pipeline config with a fixed repository id and a snippet source read from the
 * repository's directory. One document provider is created per call and shared inside that snippet
 * source. Each call to create builds new provider objects, so no state is shared between clients.
 */
package ai.grazie.indexing.code.cli.command

import ai.grazie.api.gateway.client.SuspendableAPIGatewayClient
import ai.grazie.code.indexing.advsearch.snippets.DocumentProviderSnippetProvider
import ai.grazie.code.indexing.ce.impl.EmbDocumentProviderImpl
import ai.grazie.code.indexing.ce.impl.EmbFileSystemProviderImpl
import ai.grazie.code.indexing.client.EmbarkSearchClient
import ai.grazie.code.indexing.model.repository.RepositoryIdProvider
import ai.grazie.code.indexing.model.search.SearchPipelineConfig
import ai.grazie.code.indexing.provider.EmbarkRankingProvider
import ai.grazie.code.indexing.vcs.localChanges.GitCleanRevisionFileProvider
import ai.grazie.code.indexing.vcs.localChanges.GitLocalFilesDocumentProvider
import ai.grazie.indexing.code.cli.config.EmbarkCliEnvironment

/**
 * Creates a configured [EmbarkSearchClient].
 */
object SearchClientFactory {
    
    /**
     * Create an [EmbarkSearchClient] configured with file system document provider.
     *
     * @param repo Discovered repository.
     * @param apiGatewayClient Active API Gateway client.
     * @param searchPipelineConfig Search configuration.
     * @param environment CLI environment providing the optional rerank URL.
     * @return Configured search client.
     */
    fun create(
        repo: DiscoveredRepository,
        apiGatewayClient: SuspendableAPIGatewayClient,
        searchPipelineConfig: SearchPipelineConfig,
        environment: EmbarkCliEnvironment
    ): EmbarkSearchClient {
        // This single instance is passed both straight to GitLocalFilesDocumentProvider and into
        // GitCleanRevisionFileProvider, so both layers read documents through the same object.
        val documentProvider = EmbDocumentProviderImpl()
        val rankingProvider = environment.rerankUrl?.let { url ->
            EmbarkRankingProvider(url, apiGatewayClient.httpClient)
        }
        
        // Both the snippet provider and the clean-revision file provider are rooted at repo.path,
        // so snippet paths and Git file lookups resolve against the same directory.
        return EmbarkSearchClient(
            apiGatewayClient = apiGatewayClient,
            repositoryIdProvider = object : RepositoryIdProvider {
                // Returns the id of the repository captured at creation without suspending, so
                // every search from this client is tied to that repository.
                override suspend fun repositoryId(): String = repo.repositoryId
            },
            fileSystemContentProvider = DocumentProviderSnippetProvider(
                repositoryRoot = repo.path,
                documentProvider = GitLocalFilesDocumentProvider(
                    documentProvider,
                    GitCleanRevisionFileProvider(
                        repositoryRoot = repo.path,
                        fileSystemProvider = EmbFileSystemProviderImpl(),
                        documentProvider = documentProvider
                    )
                )
            ),
            searchPipelineConfig = searchPipelineConfig
        )
    }
}
