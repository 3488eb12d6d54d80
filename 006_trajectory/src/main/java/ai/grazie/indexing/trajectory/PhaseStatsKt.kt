@file:JvmName("PhaseStatsKt")

package ai.grazie.indexing.trajectory

fun MutableMap<Phase, PhaseStats>.addStats(
    phase: Phase,
    durationMs: Long = 0,
    toolCalls: Int = 0,
    inputTokens: Long = 0,
    outputTokens: Long = 0,
    cacheReadTokens: Long = 0,
    cacheWriteTokens: Long = 0,
) {
    // A missing phase starts from an all-zero record, so the first call just stores the given
    // counts. Repeated calls for one phase accumulate.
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
    // A null key is ignored, so stats without a sub-stage are dropped rather than stored.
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
    // Blank or null model names are skipped, so no empty-named entry appears.
    if (model == null || model.isBlank()) return
    // All-zero usage adds nothing and would only create an empty entry, so it is skipped.
    if (inputTokens == 0L && outputTokens == 0L && cacheReadTokens == 0L && cacheWriteTokens == 0L) return
    this[model] = (this[model] ?: TokenUsage()) + TokenUsage(
        inputTokens = inputTokens,
        outputTokens = outputTokens,
        cacheReadTokens = cacheReadTokens,
        cacheWriteTokens = cacheWriteTokens,
    )
}
