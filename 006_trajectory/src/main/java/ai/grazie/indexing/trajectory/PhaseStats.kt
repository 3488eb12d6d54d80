package ai.grazie.indexing.trajectory

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Counter record for a single phase (also reused for string-keyed sub-stage buckets). */
@Serializable
data class PhaseStats(
    @SerialName("duration_ms") val durationMs: Long = 0,
    @SerialName("tool_calls") val toolCalls: Int = 0,
    // Per-bucket token usage.
    @SerialName("input_tokens") val inputTokens: Long = 0,
    @SerialName("output_tokens") val outputTokens: Long = 0,
    @SerialName("cache_read_tokens") val cacheReadTokens: Long = 0,
    @SerialName("cache_write_tokens") val cacheWriteTokens: Long = 0,
) {
    /**
     * Field-wise sum, so stats for the same bucket can be merged in any order. Plain Long and Int
     * addition wraps silently on overflow rather than throwing.
     */
    operator fun plus(other: PhaseStats) = PhaseStats(
        durationMs + other.durationMs,
        toolCalls + other.toolCalls,
        inputTokens + other.inputTokens,
        outputTokens + other.outputTokens,
        cacheReadTokens + other.cacheReadTokens,
        cacheWriteTokens + other.cacheWriteTokens,
    )
}
