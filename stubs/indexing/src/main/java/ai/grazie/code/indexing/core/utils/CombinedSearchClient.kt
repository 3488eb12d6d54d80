// Stand-in for the outside library ai.grazie.code.indexing.core.utils (combined indexing clients), written from this tree's callers.
@file:Suppress("DEPRECATION")

package ai.grazie.code.indexing.core.utils

import ai.grazie.client.common.SuspendableHTTPClient
import ai.grazie.code.indexing.model.IndexAlias
import ai.grazie.code.indexing.model.IndexAvailability
import ai.grazie.code.indexing.model.IndexDescriptor
import ai.grazie.code.indexing.model.IndexEnvironment
import ai.grazie.code.indexing.model.client.SearchClient
import ai.grazie.code.indexing.model.client.StableSearchClient
import ai.grazie.code.indexing.model.search.IndexedRepository
import ai.grazie.code.indexing.model.search.SearchPipelineConfig
import ai.grazie.code.indexing.model.search.SearchResultWithContent
import ai.grazie.indexing.server.client.SuspendableIndexingServerAPIClient
import ai.grazie.model.cloud.AuthType
import ai.grazie.model.cloud.exceptions.HTTPStatusException
import ai.grazie.model.cloud.paging.IterablePage
import ai.grazie.model.cloud.paging.IterableWithNext

/**
 * The search calls of the project's [SuspendableIndexingServerAPIClient], plus the alias-keyed calls of
 * [StableSearchClient] built on its descriptor and snapshot calls: an alias means its latest index version.
 */
class CombinedSearchClient private constructor(private val client: SuspendableIndexingServerAPIClient) :
    SearchClient by client, StableSearchClient {
    constructor(url: String, authType: AuthType?, httpClient: SuspendableHTTPClient) :
        this(SuspendableIndexingServerAPIClient(url, authType, httpClient))

    override suspend fun getIndices(repositoryId: String, indexAlias: IndexAlias?): List<IndexAvailability> =
        latestDescriptors(client.getIndexDescriptors(), indexAlias).mapNotNull { descriptor ->
            val snapshots = try {
                client.getSnapshots(descriptor, repositoryId, null, null)
            } catch (e: HTTPStatusException.NotFound) {
                emptyList()
            }
            // An index is listed once any snapshot exists; it shows the completed ones.
            if (snapshots.isEmpty()) null else IndexAvailability(descriptor.alias, client.getCompletedSnapshots(descriptor, repositoryId))
        }

    override suspend fun getRepositories(indexAlias: IndexAlias, page: IterablePage<String>, query: String?): IterableWithNext<IndexedRepository> {
        val descriptor = latestDescriptors(client.getIndexDescriptors(), indexAlias).firstOrNull() ?: return IterableWithNext(emptyList(), false)
        val repositories = client.getRepositories(descriptor, page, query)
        return IterableWithNext(repositories.values.map { IndexedRepository(it.repository, descriptor, it.snapshots) }, repositories.hasNext)
    }

    override suspend fun search(
        indexAlias: IndexAlias, text: String, repository: String, revision: String?, branch: String?, maxResults: Int, minScore: Double,
        pathFilter: String?, logAllowed: Boolean, searchPipelineConfig: SearchPipelineConfig, step: Int, candidatesWithContent: List<SearchResultWithContent>?,
    ) = client.search(indexAlias, text, repository, revision, branch, maxResults, minScore, pathFilter, logAllowed, searchPipelineConfig, step, candidatesWithContent)
}

/** The latest version of each alias among the non-benchmark [descriptors] (only of [alias] when given). */
internal fun latestDescriptors(descriptors: Set<IndexDescriptor>, alias: IndexAlias?): List<IndexDescriptor> =
    descriptors.filter { it.env !is IndexEnvironment.Benchmark && (alias == null || it.alias == alias) }.groupBy { it.alias }.map { (_, versions) -> versions.maxBy { it.version } }
