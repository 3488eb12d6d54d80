/*
 * Aggregation runs in two steps for each turn. First, every tool call adds its clamped duration
 * and a count of one to the maps for its phase, its stage and its sub-agent. Then, if the turn has
 * any nonzero token count, its token usage is added once with zero duration and zero calls, and is
 * also summed per model. addPhaseStats is the single fan-out point that feeds the mutable maps,
 * and aggregate copies them into the returned breakdown.
 */
package ai.grazie.indexing.trajectory

/**
 * Per-phase aggregations of a [NormalizedTrajectory] — one pass over all tool calls and turns.
 *
 * Every tool call is attributed to its [Phase] via [ToolClassifier.classify] **and also** attributed
 * to its sub-agent type (for the Subagents section). Usage-bearing turns are consumed separately
 * so multi-tool turns are not double-counted.
 */
object PhaseAggregator {

    fun aggregate(trajectory: NormalizedTrajectory): TrajectoryPhaseBreakdown {
        val byPhase = mutableMapOf<Phase, PhaseStats>()
        val byExploreStage = mutableMapOf<String, PhaseStats>()
        val byEditStage = mutableMapOf<String, PhaseStats>()
        val byRunStage = mutableMapOf<String, PhaseStats>()
        val bySubagent = mutableMapOf<String, PhaseStats>()
        val byModel = mutableMapOf<String, TokenUsage>()

        for (turn in trajectory.turns) {
            for (call in turn.toolCalls) {
                val d = ToolClassifier.classify(call)
                // A null duration counts as 0. Any other duration is clamped to [0,
                // MAX_TOOL_SPAN_MS], which is 300000 ms. For example, 900000 becomes 300000 and -5
                // becomes 0.
                addPhaseStats(
                    byPhase, byExploreStage, byEditStage, byRunStage, bySubagent,
                    phase = d.phase, subagentType = call.ranBySubagentType,
                    durationMs = (call.durationMs ?: 0L).coerceIn(0L, PhaseClassifier.MAX_TOOL_SPAN_MS),
                    toolCalls = 1,
                    exploreStage = d.exploreStage,
                    editStage = d.editStage,
                    runStage = d.runStage,
                )
            }
            val u = turn.usage
            // Turns whose four token counts are all zero add nothing here, so they create no
            // usage-only entries.
            if (u.inputTokens != 0L || u.outputTokens != 0L ||
                u.cacheReadTokens != 0L || u.cacheWriteTokens != 0L
            ) {
                // The whole turn's tokens are charged to the phase and stages of its first tool
                // call only. A turn with no calls gets a null d, so its tokens go to Thinking with
                // no stage.
                val firstCall = turn.toolCalls.firstOrNull()
                val d = firstCall?.let { ToolClassifier.classify(it) }
                byModel.addUsage(turn.model, u.inputTokens, u.outputTokens,
                    u.cacheReadTokens, u.cacheWriteTokens)
                val phase = d?.phase ?: Phase.Thinking
                // Duration and call count are zero here because the loop above already counted
                // them for each call.
                addPhaseStats(
                    byPhase, byExploreStage, byEditStage, byRunStage, bySubagent,
                    phase = phase, subagentType = turn.subagentType,
                    durationMs = 0L,
                    toolCalls = 0,
                    inputTokens = u.inputTokens,
                    outputTokens = u.outputTokens,
                    cacheRead = u.cacheReadTokens,
                    cacheCreate = u.cacheWriteTokens,
                    exploreStage = d?.exploreStage,
                    editStage = d?.editStage,
                    runStage = d?.runStage,
                )
            }
        }

        // toMap copies each map, so the returned breakdown is a snapshot of the local
        // accumulators.
        return TrajectoryPhaseBreakdown(
            phaseStats = byPhase.toMap(),
            exploreStageStats = byExploreStage.toMap(),
            editStageStats = byEditStage.toMap(),
            runStageStats = byRunStage.toMap(),
            subagentStatsByType = bySubagent.toMap(),
            modelTokenUsage = byModel.toMap(),
        )
    }

    private fun addPhaseStats(
        byPhase: MutableMap<Phase, PhaseStats>,
        byExploreStage: MutableMap<String, PhaseStats>,
        byEditStage: MutableMap<String, PhaseStats>,
        byRunStage: MutableMap<String, PhaseStats>,
        bySubagent: MutableMap<String, PhaseStats>,
        phase: Phase,
        subagentType: String?,
        durationMs: Long,
        toolCalls: Int,
        inputTokens: Long = 0L,
        outputTokens: Long = 0L,
        cacheRead: Long = 0L,
        cacheCreate: Long = 0L,
        exploreStage: String? = null,
        editStage: String? = null,
        runStage: String? = null,
    ) {
        byPhase.addStats(phase, durationMs, toolCalls, inputTokens, outputTokens, cacheRead, cacheCreate)
        // Only Exploring, Editing and Running have per-stage maps, and each is keyed by the stage
        // string from the classifier.
        when (phase) {
            Phase.Exploring -> byExploreStage.addStats(exploreStage, durationMs, toolCalls, inputTokens, outputTokens, cacheRead, cacheCreate)
            Phase.Editing   -> byEditStage.addStats(editStage, durationMs, toolCalls, inputTokens, outputTokens, cacheRead, cacheCreate)
            Phase.Running   -> byRunStage.addStats(runStage, durationMs, toolCalls, inputTokens, outputTokens, cacheRead, cacheCreate)
            else -> {}
        }
        // Tool calls pass ranBySubagentType while usage passes the turn's subagentType. A null
        // value leaves the contribution in the phase and stage maps only.
        if (subagentType != null) {
            val prev = bySubagent[subagentType] ?: PhaseStats()
            bySubagent[subagentType] = prev + PhaseStats(durationMs, toolCalls, inputTokens, outputTokens, cacheRead, cacheCreate)
        }
    }
}
