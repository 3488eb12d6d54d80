package ai.grazie.indexing.trajectory

/**
 * Cross-step phase rollup. [phaseStats] groups by high-level [Phase]. The
 * sub-maps split Exploring, Editing, and Running by specific stage string.
 *
 * Subagent stats are bucketed by subagent type.
 *
 * Token usage is broken out by model id.
 */
data class TrajectoryPhaseBreakdown(
    val phaseStats: Map<Phase, PhaseStats> = emptyMap(),
    val exploreStageStats: Map<String, PhaseStats> = emptyMap(),
    val editStageStats: Map<String, PhaseStats> = emptyMap(),
    val runStageStats: Map<String, PhaseStats> = emptyMap(),
    val subagentStatsByType: Map<String, PhaseStats> = emptyMap(),
    val modelTokenUsage: Map<String, TokenUsage> = emptyMap(),
) {
    /**
     * Fraction of all tool calls spent in the [Phase.Exploring] phase.
     */
    val exploringCallShare: Double
        get() {
            val total = phaseStats.values.sumOf { it.toolCalls }
            // With no phase stats or only zero-call phases the share is 0.0 rather than NaN from
            // dividing by zero.
            if (total == 0) return 0.0
            val exploring = phaseStats[Phase.Exploring]?.toolCalls ?: 0
            // Both counts go to Double before dividing so the share is fractional; 3 exploring
            // calls of 12 total gives 0.25, where Int division would give 0.
            return exploring.toDouble() / total.toDouble()
        }
}
