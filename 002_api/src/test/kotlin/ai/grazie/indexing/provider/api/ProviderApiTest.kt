/*
 * Checks that endpoint descriptors carry usable type infos. An embeddings request serialized
 * through EmbeddingsAPI.Compute's request type gives exact JSON and parses back equal, and rerank
 * scores parse through RerankAPI.Rerank's response type.
 */
package ai.grazie.indexing.provider.api

import ai.grazie.code.indexing.model.rerank.RankingResponse
import ai.grazie.utils.json.JSON
import kotlinx.serialization.serializer
import kotlin.test.Test
import kotlin.test.assertEquals

class ProviderApiTest {
    @Test
    fun `a request and a response go through the descriptor's type infos`() {
        val api = EmbeddingsAPI.Compute
        val request = EmbeddingsAPI.Request(input = listOf("fun main() {}"), dimensions = 256, task = "code")
        val body = JSON.Default.bytes(serializer(api.requestType.type), request).decodeToString()
        assertEquals("""{"input":["fun main() {}"],"dimensions":256,"task":"code"}""", body)
        assertEquals(request, JSON.Default.parse(serializer(api.requestType.type), body))

        // The cast is needed because a serializer looked up from a runtime type parses to Any.
        val ranking = JSON.Default.parse(serializer(RerankAPI.Rerank.responseType.type), """{"scores":[0.9,0.2]}""") as RankingResponse
        assertEquals(listOf(0.9, 0.2), ranking.scores)
        assertEquals("/indexing/rerank/qwen", RerankAPI.Rerank.path)
    }
}
