// Stand-in for the outside library ai.grazie.code.indexing.core.utils (combined indexing clients), written from this tree's callers.
@file:Suppress("DEPRECATION")

package ai.grazie.code.indexing.core.utils

import ai.grazie.client.common.SuspendableHTTPClient
import ai.grazie.code.indexing.model.client.IndexJobClient
import ai.grazie.code.indexing.model.client.IndexingClient
import ai.grazie.indexing.server.client.SuspendableIndexingServerAPIClient
import ai.grazie.model.cloud.AuthType

/** The indexing calls of the project's [SuspendableIndexingServerAPIClient], which serves gateway and server alike. */
class CombinedIndexingClient private constructor(client: SuspendableIndexingServerAPIClient) :
    IndexingClient by client, IndexJobClient by client {
    constructor(url: String, authType: AuthType?, httpClient: SuspendableHTTPClient) :
        this(SuspendableIndexingServerAPIClient(url, authType, httpClient))
}
