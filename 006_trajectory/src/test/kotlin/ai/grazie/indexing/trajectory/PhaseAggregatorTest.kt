/*
 * Tests PhaseAggregator.aggregate, which sums call durations, call counts and turn token usage per
 * phase, per stage, per subagent type and per model.
 */
package ai.grazie.indexing.trajectory

import kotlin.test.Test
import kotlin.test.assertEquals

class PhaseAggregatorTest {
    @Test
    fun `aggregates phases, stages, subagents and models`() {
        val b = PhaseAggregator.aggregate(NormalizedTrajectory(listOf(
            NormalizedTurn(
                listOf(NormalizedToolCall("Read", durationMs = 1000), NormalizedToolCall("Bash", "pytest -q", durationMs = 2000)),
                TokenUsage(100, 20, 1000, 50), model = "claude-sonnet-4-6",
            ),
            NormalizedTurn(listOf(NormalizedToolCall("Edit", durationMs = 500))),
            NormalizedTurn(
                listOf(NormalizedToolCall("Grep", ranBySubagentType = "Explore", durationMs = 300)),
                TokenUsage(10, 5), model = "claude-haiku-4-5", subagentType = "Explore",
            ),
            NormalizedTurn(usage = TokenUsage(7, 3), model = "claude-sonnet-4-6"),
        )))
        // Exploring is Read 1000 + Grep 300 = 1300 ms over 2 calls, with tokens 100 + 10 and 20 +
        // 5. The first turn's tokens go to Read, its first call, not to Bash. A turn with no calls
        // counts as Thinking.
        assertEquals(mapOf(
            Phase.Exploring to PhaseStats(1300, 2, 110, 25, 1000, 50),
            Phase.Running to PhaseStats(2000, 1),
            Phase.Editing to PhaseStats(500, 1),
            Phase.Thinking to PhaseStats(inputTokens = 7, outputTokens = 3),
        ), b.phaseStats)
        assertEquals(listOf(
            mapOf("read_file" to PhaseStats(1000, 1, 100, 20, 1000, 50), "search_text" to PhaseStats(300, 1, 10, 5)),
            mapOf("edit_file" to PhaseStats(500, 1)), mapOf("tests" to PhaseStats(2000, 1)), mapOf("Explore" to PhaseStats(300, 1, 10, 5)),
        ), listOf(b.exploreStageStats, b.editStageStats, b.runStageStats, b.subagentStatsByType))
        // Per-model usage sums across turns: sonnet has 100 + 7 input and 20 + 3 output tokens.
        assertEquals(mapOf("claude-sonnet-4-6" to TokenUsage(107, 23, 1000, 50), "claude-haiku-4-5" to TokenUsage(10, 5)), b.modelTokenUsage)
        // 2 exploring calls out of 4 give 0.5.
        assertEquals(0.5, b.exploringCallShare)
    }

    @Test
    fun `clamps durations, tokens to first call, skips empty usage`() {
        val b = PhaseAggregator.aggregate(NormalizedTrajectory(listOf(
            NormalizedTurn(
                listOf(NormalizedToolCall("Bash", "npm run build", durationMs = 10 * 3_600_000L), NormalizedToolCall("Read", durationMs = -5)),
                TokenUsage(1, 1), model = " ",
            ),
            NormalizedTurn(model = "claude-haiku-4-5"),
        )))
        // 10 hours is clamped to 300_000 ms, -5 to 0, and the tokens go to Bash as the first call.
        assertEquals(mapOf(Phase.Running to PhaseStats(300_000, 1, 1, 1), Phase.Exploring to PhaseStats(0, 1)), b.phaseStats)
        assertEquals(mapOf("build" to PhaseStats(300_000, 1, 1, 1)), b.runStageStats)
        // A blank model name and a turn without usage both add nothing.
        assertEquals(emptyMap(), b.modelTokenUsage)
        // An empty trajectory gives a share of 0.0 rather than a division by zero.
        assertEquals(0.0, PhaseAggregator.aggregate(NormalizedTrajectory()).exploringCallShare)
    }
}
