/*
 * Accumulates duration, tool-call and token counters into maps keyed by phase, by string bucket or
 * by model name. PhaseStats is an immutable record whose plus sums every field. The addStats
 * overloads merge a new increment into the existing entry, starting from an all-default record
 * when the key is absent, and addUsage does the same for TokenUsage per model.
 */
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
     * Adds field by field, so 100 ms plus 50 ms gives 150 ms, and neither operand changes.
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

fun MutableMap<Phase, PhaseStats>.addStats(
    phase: Phase,
    durationMs: Long = 0,
    toolCalls: Int = 0,
    inputTokens: Long = 0,
    outputTokens: Long = 0,
    cacheReadTokens: Long = 0,
    cacheWriteTokens: Long = 0,
) {
    // An absent phase starts from a zero record, so the first call just stores the increment.
    this[phase] = (this[phase] ?: PhaseStats()) +
        PhaseStats(durationMs, toolCalls, inputTokens, outputTokens, cacheReadTokens, cacheWriteTokens)
}

fun MutableMap<String, PhaseStats>.addStats(
    key: String?,
    durationMs: Long = 0,
    toolCalls: Int = 0,
    inputTokens: Long = 0,
    outputTokens: Long = 0,
    cacheReadTokens: Long = 0,
    cacheWriteTokens: Long = 0,
) {
    // A null key drops the increment without touching the map.
    if (key == null) return
    this[key] = (this[key] ?: PhaseStats()) +
        PhaseStats(durationMs, toolCalls, inputTokens, outputTokens, cacheReadTokens, cacheWriteTokens)
}

fun MutableMap<String, TokenUsage>.addUsage(
    model: String?,
    inputTokens: Long = 0,
    outputTokens: Long = 0,
    cacheReadTokens: Long = 0,
    cacheWriteTokens: Long = 0,
) {
    if (model == null || model.isBlank()) return
    // Blank model names and all-zero increments are skipped, so no empty entries are created.
    if (inputTokens == 0L && outputTokens == 0L && cacheReadTokens == 0L && cacheWriteTokens == 0L) return
    this[model] = (this[model] ?: TokenUsage()) + TokenUsage(
        inputTokens = inputTokens,
        outputTokens = outputTokens,
        cacheReadTokens = cacheReadTokens,
        cacheWriteTokens = cacheWriteTokens,
    )
}
