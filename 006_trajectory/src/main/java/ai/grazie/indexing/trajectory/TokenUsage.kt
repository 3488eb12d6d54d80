/*
 * Holds token counts under snake_case JSON keys, each defaulting to zero, and sums two usages
 * field by field.
 */
package ai.grazie.indexing.trajectory

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TokenUsage(
    @SerialName("input_tokens") val inputTokens: Long = 0,
    @SerialName("output_tokens") val outputTokens: Long = 0,
    @SerialName("cache_read_tokens") val cacheReadTokens: Long = 0,
    @SerialName("cache_write_tokens") val cacheWriteTokens: Long = 0,
) {
    /**
     * Each field is a pairwise Long sum, so TokenUsage() adds nothing; for example, inputs of 3
     * and 5 give 8.
     */
    operator fun plus(other: TokenUsage) = TokenUsage(
        inputTokens + other.inputTokens,
        outputTokens + other.outputTokens,
        cacheReadTokens + other.cacheReadTokens,
        cacheWriteTokens + other.cacheWriteTokens,
    )
}
