// Stand-in for the outside library ai.grazie.code.indexing.provider (reranking provider), written from this tree's callers.
package ai.grazie.code.indexing.provider

import ai.grazie.client.common.SuspendableHTTPClient

/** The reranking service at [url]; this tree only constructs it. */
class EmbarkRankingProvider(val url: String, val httpClient: SuspendableHTTPClient)
