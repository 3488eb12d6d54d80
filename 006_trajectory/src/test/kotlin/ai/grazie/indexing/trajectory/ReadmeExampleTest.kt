/*
 * Runs a small example program that builds a two-turn trajectory, groups it by phase and sums its
 * embark usage, then checks the two lines it prints. The test points System.out at an in-memory
 * buffer while main runs.
 */
package ai.grazie.indexing.trajectory

import ai.grazie.indexing.trajectory.*
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import kotlin.test.Test
import kotlin.test.assertEquals

fun main() {
    val trajectory = NormalizedTrajectory(
        turns = listOf(
            NormalizedTurn(
                toolCalls = listOf(
                    NormalizedToolCall("Bash", shellCommandBody = "embark search \"retry policy\"", isEmbark = true, durationMs = 1_200),
                    NormalizedToolCall("Read", durationMs = 40),
                ),
                usage = TokenUsage(inputTokens = 1_500, outputTokens = 300),
                model = "claude-sonnet-4-6",
            ),
            NormalizedTurn(toolCalls = listOf(NormalizedToolCall("Edit", durationMs = 90))),
        ),
        hookEvents = mapOf("SessionStart" to 1),
    )
    val phases = PhaseAggregator.aggregate(trajectory)
    val exploring = phases.phaseStats.getValue(Phase.Exploring)
    // The test expects 2 calls and 1240 ms here (Bash 1200 + Read 40). The second turn's Edit (90
    // ms) stays out of Exploring, and the input tokens are the first turn's 1500.
    println("Exploring: ${exploring.toolCalls} calls, ${exploring.durationMs} ms, ${exploring.inputTokens} input tokens")
    val embark = EmbarkUsage.of(trajectory).toSummary()
    // Expected: 1 CLI call (the Bash call marked isEmbark) plus 1 hook event from SessionStart, 2
    // in total.
    println("Embark: ${embark.cli} CLI call(s), ${embark.hook} hook event(s), ${embark.total} in total")
}

class ReadmeExampleTest {
    @Test
    fun `README example compiles and prints its figures`() {
        val out = ByteArrayOutputStream()
        val stdout = System.out
        System.setOut(PrintStream(out, true))
        // The finally block puts the real stdout back even when main throws.
        try { main() } finally { System.setOut(stdout) }
        assertEquals(listOf(
            "Exploring: 2 calls, 1240 ms, 1500 input tokens",
            "Embark: 1 CLI call(s), 1 hook event(s), 2 in total",
        ), out.toString().lines().filter { it.isNotEmpty() })
    }
}
