/*
 * Declares the wire contract for a single agentic turn. A request carries the model, system
 * prompt, message history and optional tool settings, and the response returns assistant text,
 * tool calls, finish reason and token usage. Both classes are kotlinx-serializable, and the
 * RunTurn object ties them to a POST route through their generated serializers.
 */
package ai.grazie.indexing.server.api

import ai.grazie.code.indexing.model.agentic.AgenticEcho
import ai.grazie.code.indexing.model.agentic.AgenticFinishReason
import ai.grazie.code.indexing.model.agentic.AgenticMessage
import ai.grazie.code.indexing.model.agentic.AgenticModel
import ai.grazie.code.indexing.model.agentic.AgenticTokenUsage
import ai.grazie.code.indexing.model.agentic.AgenticToolCall
import ai.grazie.code.indexing.model.agentic.AgenticToolChoice
import ai.grazie.code.indexing.model.agentic.AgenticToolSpec
import ai.grazie.model.cloud.HttpMethod
import ai.grazie.model.cloud.SerializerTypedApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

/**
 * Code Indexing-shaped agentic-loop APIs.
 */
public object AgenticAPI {

    /**
     * Binds the request and response types to their serializers, HTTP method and route, so the
     * endpoint is described in one place.
     */
    public object RunTurn : SerializerTypedApi<RunTurn.Request, RunTurn.Response> {
        /**
         * Uses the plugin-generated serializer of the nested class, so a field added to Request
         * with a default value stays optional when decoding.
         */
        override val requestSerializer: KSerializer<Request> = Request.serializer()
        override val responseSerializer: KSerializer<Response> = Response.serializer()
        override val httpMethod: HttpMethod = HttpMethod.Post
        /**
         * Both sides of the call must use this same route.
         */
        override val path: String = "/indexing/agentic-turn"

        /**
         * Issue one `/agentic-turn`.
         *
         * Fields after [messages] have defaults and are optional on the wire.
         */
        @Serializable
        public data class Request(
            public val model: AgenticModel,
            public val system: String,
            public val messages: List<AgenticMessage>,
            public val tools: List<AgenticToolSpec> = emptyList(),
            public val toolChoice: AgenticToolChoice = AgenticToolChoice.Auto,
            public val maxOutputTokens: Int? = null,
            /**
             * Optional reasoning effort hint for the model.
             */
            public val reasoningEffort: String? = null,
            /**
             * Optional prompt-cache key.
             */
            public val promptCacheKey: String? = null,
        )

        /**
         * The fields assistantText, finishReason and usage have no defaults, so decoding fails if
         * they are missing. Omitted optional fields decode as an empty tool list, null values, or
         * an attempts count of 1.
         */
        @Serializable
        public data class Response(
            public val assistantText: String,
            public val toolCalls: List<AgenticToolCall> = emptyList(),
            public val echo: AgenticEcho? = null,
            public val finishReason: AgenticFinishReason,
            public val usage: AgenticTokenUsage,
            public val ttftMillis: Long? = null,
            public val attempts: Int = 1,
            /**
             * Reasoning text returned by the model, if any.
             */
            public val reasoningText: String? = null,
        )
    }

}
