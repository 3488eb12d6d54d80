/*
 * Models the usage events stored in a day file as one sealed hierarchy, so a List<StatsEvent>
 * written with the shared Json decodes each entry back into its own subclass by its @SerialName
 * value. All four subclasses carry id, timestamp and clientType. Search, indexing and API-call
 * events also record a success flag and a duration, which is optional only for search. Error
 * events hold just a required message and an optional source.
 */
package ai.grazie.indexing.code.cli.stats.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A recorded usage event; the JSON field `type` names the kind. Timestamps are ISO-8601 instants,
 * and clientType is null for events written without one.
 */
@Serializable
sealed interface StatsEvent {
    /**
     * None of the four subclasses gives id or timestamp a default, so a stored event missing
     * either key fails to decode.
     */
    val id: String
    val timestamp: String
    val clientType: String?

    @Serializable
    @SerialName("search")
    data class SearchEvent(
        override val id: String,
        override val timestamp: String,
        override val clientType: String? = null,
        val eventType: String,
        val query: String,
        val queryLengthChars: Int,
        val estimatedTokens: Int,
        val repositoryUrls: List<String> = emptyList(),
        val revision: String? = null,
        val pathFilter: String? = null,
        val resultCount: Int? = null,
        val durationMs: Long? = null,
        val statusCode: Int? = null,
        val success: Boolean,
        val errorMessage: String? = null,
        val toolName: String? = null,
    ) : StatsEvent

    /**
     * Unlike SearchEvent, durationMs has no default here, so an indexing event without it does not
     * decode.
     */
    @Serializable
    @SerialName("indexing")
    data class IndexingEvent(
        override val id: String,
        override val timestamp: String,
        override val clientType: String? = null,
        val eventType: String,
        val repositoryUrl: String? = null,
        val revision: String? = null,
        val durationMs: Long,
        val success: Boolean,
        val errorMessage: String? = null,
    ) : StatsEvent

    /**
     * The only kind whose errorMessage is required, and the only one with no success flag.
     */
    @Serializable
    @SerialName("error")
    data class ErrorEvent(
        override val id: String,
        override val timestamp: String,
        override val clientType: String? = null,
        val eventType: String,
        val errorMessage: String,
        val source: String? = null,
    ) : StatsEvent

    /**
     * Has an operation name in place of eventType; its endpoint and statusCode may be absent.
     */
    @Serializable
    @SerialName("api_call")
    data class ApiCallEvent(
        override val id: String,
        override val timestamp: String,
        override val clientType: String? = null,
        val operation: String,
        val endpoint: String? = null,
        val durationMs: Long,
        val statusCode: Int? = null,
        val success: Boolean,
        val errorMessage: String? = null,
    ) : StatsEvent
}
