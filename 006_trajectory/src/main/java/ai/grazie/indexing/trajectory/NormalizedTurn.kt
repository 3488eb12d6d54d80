package ai.grazie.indexing.trajectory

/**
 * One assistant turn inside a [NormalizedTrajectory].
 *
 * Carries no timestamp and no absolute ordering.
 */
data class NormalizedTurn(
    val toolCalls: List<NormalizedToolCall> = emptyList(),
    val usage: TokenUsage = TokenUsage(),
    val model: String? = null,
    /** Sub-agent under which this turn ran; `null` for main-agent turns. */
    val subagentType: String? = null,
)
