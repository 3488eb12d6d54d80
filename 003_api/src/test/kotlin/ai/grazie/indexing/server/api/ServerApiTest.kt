/*
 * Checks that the TypeInfo carried by endpoint descriptors is enough to find kotlinx serializers
 * and to round-trip requests through JSON. It also checks that a fixed JSON answer parses into the
 * expected scheduling result. The cases cover GovernanceAPI scheduling and unindexing, and
 * SearchAPI.Search together with its path.
 */
package ai.grazie.indexing.server.api

import ai.grazie.code.indexing.model.ProductionIndices
import ai.grazie.code.indexing.model.repository.ExternalRepository
import ai.grazie.code.indexing.model.search.SearchPipelineConfig
import ai.grazie.model.cloud.TypeInfo
import ai.grazie.utils.json.JSON
import kotlinx.serialization.KSerializer
import kotlinx.serialization.serializer
import kotlin.test.Test
import kotlin.test.assertEquals

class ServerApiTest {
    /**
     * serializer(type) looks a serializer up from the KType and returns it untyped, which is why
     * the unchecked cast back to KSerializer<T> is needed.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T : Any> TypeInfo<T>.serializer() = serializer(type) as KSerializer<T>

    /**
     * Encodes to bytes, decodes them as UTF-8 text and parses that text back, so equality with the
     * input shows that both directions agree.
     */
    private fun <T : Any> roundTrip(type: TypeInfo<T>, value: T): T =
        JSON.Default.parse(type.serializer(), JSON.Default.bytes(type.serializer(), value).decodeToString())

    @Test
    fun `requests and responses go through the descriptors' type infos`() {
        val schedule = GovernanceAPI.ScheduleIndexJobs
        val request = GovernanceAPI.ScheduleIndexJobs.Request(listOf(ExternalRepository("github", "https://github.com/o/r")), ProductionIndices.Symbols)
        assertEquals(request, roundTrip(schedule.requestType, request))
        // The "type":"failed" key selects the Failed case, a null repository is accepted, and code
        // is read by name into the FailureCode enum.
        val response = JSON.Default.parse(
            schedule.responseType.serializer(),
            """{"results":[{"type":"failed","requested":"o/r","repository":null,"code":"MIRROR_UNAVAILABLE"}]}""",
        )
        val failed = GovernanceAPI.ScheduleIndexJobs.RepositoryScheduleResult.Failed("o/r", null, GovernanceAPI.ScheduleIndexJobs.FailureCode.MIRROR_UNAVAILABLE)
        assertEquals(listOf(failed), response.results)

        val unindex = GovernanceAPI.UnindexRepositories.Request(GovernanceAPI.UnindexRepositories.Scope.ByList(listOf("o/r")))
        assertEquals(unindex, roundTrip(GovernanceAPI.UnindexRepositories.requestType, unindex))

        // Step 0 with candidatesWithContent null is the opening step of a search; named arguments
        // keep the two nullable strings, revision and branch, apart.
        val search = SearchAPI.Search.Request(
            ProductionIndices.CodeBlocks, "parse json", "github.com/o/r", revision = null, branch = "main", maxResults = 10, minScore = 0.3,
            pathFilter = null, logAllowed = false, pipelineConfig = SearchPipelineConfig.searchOnly, step = 0, candidatesWithContent = null,
        )
        assertEquals(search, roundTrip(SearchAPI.Search.requestType, search))
        assertEquals("/search", SearchAPI.Search.path)
    }
}
