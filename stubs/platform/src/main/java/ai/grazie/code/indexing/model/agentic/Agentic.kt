// Stand-in for the outside library ai.grazie.code.indexing.model.agentic (agentic-turn messages), written from this tree's callers.
package ai.grazie.code.indexing.model.agentic

import kotlinx.serialization.Serializable

@Serializable
data class AgenticModel(val profile: String)

@Serializable
data class AgenticMessage(val role: String, val content: String, val toolCallId: String? = null)

/** A tool the model may call; [parameters] is its JSON schema. */
@Serializable
data class AgenticToolSpec(val name: String, val description: String, val parameters: String)

@Serializable
enum class AgenticToolChoice { Auto }

@Serializable
data class AgenticToolCall(val id: String, val name: String, val arguments: String)

/** The model that actually answered. */
@Serializable
data class AgenticEcho(val model: String)

@Serializable
enum class AgenticFinishReason { STOP, TOOL_CALLS, LENGTH }

@Serializable
data class AgenticTokenUsage(val inputTokens: Int, val outputTokens: Int)
