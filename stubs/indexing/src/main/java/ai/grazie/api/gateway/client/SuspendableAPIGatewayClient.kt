// Stand-in for the outside library ai.grazie.api.gateway.client (API gateway client), written from this tree's callers.
package ai.grazie.api.gateway.client

import ai.grazie.client.common.SuspendableHTTPClient
import ai.grazie.client.common.cloud.SuspendableCloudClient
import ai.grazie.code.indexing.core.utils.CombinedSearchClient
import ai.grazie.code.indexing.model.client.StableSearchClient
import ai.grazie.model.cloud.AuthType
import ai.grazie.utils.json.JSON

/** The gateway at [serverUrl]: it carries the URL, auth type and authenticating HTTP client that its services use. */
class SuspendableAPIGatewayClient(serverUrl: String, authType: AuthType?, httpClient: SuspendableHTTPClient) :
    SuspendableCloudClient(serverUrl, authType, httpClient, JSON.Default) {

    fun indexing(): EmbArk = EmbArk(this)

    /** The code-indexing service behind the gateway. */
    class EmbArk(private val client: SuspendableAPIGatewayClient) {
        fun search(): StableSearchClient = CombinedSearchClient(client.serverUrl, client.authType, client.httpClient)
    }
}
