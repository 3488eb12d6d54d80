/*
 * Fetches aggregated indexed repositories for an index descriptor, a page of repository names and
 * a query string. It posts a GetRepositoriesV2 request and decodes the reply, exposing only its
 * repository list.
 */
package ai.grazie.indexing.server.client

import ai.grazie.client.common.cloud.withTimeout
import ai.grazie.client.common.logging.withAnnotationsLog
import ai.grazie.client.common.model.RequestOptions
import ai.grazie.code.indexing.model.IndexDescriptor
import ai.grazie.code.indexing.model.search.IndexedRepositoryAggregated
import ai.grazie.indexing.server.api.SearchAPI
import ai.grazie.model.cloud.paging.IterablePage
import ai.grazie.model.cloud.paging.IterableWithNext
import ai.grazie.utils.json.JSON

public suspend fun SuspendableIndexingServerAPIClient.getRepositories(
    indexDescriptor: IndexDescriptor,
    repos: IterablePage<String>,
    query: String
): IterableWithNext<IndexedRepositoryAggregated> {
    val request = SearchAPI.Repository.GetRepositoriesV2.Request(indexDescriptor = indexDescriptor, repos = repos, query = query)
    val api = SearchAPI.Repository.GetRepositoriesV2
    // The send runs inside withAnnotationsLog. Request options start from defaults and only gain
    // the API's timeout.
    val response = withAnnotationsLog {
        httpClient.send(
            url(api),
            json.bytes(SearchAPI.Repository.GetRepositoriesV2.Request.serializer(), request),
            RequestOptions().withTimeout(api)
        )
    }
    // The reply is decoded with JSON.Default, not the client's json used for encoding. A null body
    // throws through the non-null assertion, and only the IterableWithNext of repositories is
    // returned.
    return JSON.Default.parse(
        SearchAPI.Repository.GetRepositoriesV2.Response.serializer(),
        response.content!!
    ).indexedRepositories
}
