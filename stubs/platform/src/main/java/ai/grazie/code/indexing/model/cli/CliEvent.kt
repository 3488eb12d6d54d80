// Stand-in for the outside library ai.grazie.code.indexing.model.cli (the CLI's JSON output events), written from this tree's callers.
package ai.grazie.code.indexing.model.cli

import ai.grazie.code.indexing.model.IndexAvailability
import ai.grazie.code.indexing.model.search.SearchResultWithContent
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed class CliEvent {
    @Serializable @SerialName("search_result")
    data class SearchResult(val results: List<SearchResultWithContent>, val message: String) : CliEvent()

    @Serializable @SerialName("status_result")
    data class StatusResult(
        val repositoryId: String,
        val repositoryUrl: String,
        val indices: List<IndexAvailability>,
        val message: String,
    ) : CliEvent()

    @Serializable @SerialName("error")
    data class Error(val message: String, val status: Int? = null, val body: String? = null) : CliEvent()
}
