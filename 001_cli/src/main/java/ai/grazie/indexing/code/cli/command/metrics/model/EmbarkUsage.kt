/*
 * Holds per-tool call counts and durations in separate MCP and CLI maps. Totals are recomputed
 * from the map values on every access, and plus combines two instances key by key, summing keys
 * present in both.
 */
package ai.grazie.indexing.code.cli.command.metrics.model

/**
 * Aggregate Embark tool usage inside one session, broken down by channel (MCP vs CLI) and tool name.
 * Summable across sessions via [plus].
 */
data class EmbarkUsage(
    val mcpCalls: Map<String, Int> = emptyMap(),
    val mcpDurationMs: Map<String, Long> = emptyMap(),
    val cliCalls: Map<String, Int> = emptyMap(),
    val cliDurationMs: Map<String, Long> = emptyMap(),
) {
    val totalMcpCalls: Int get() = mcpCalls.values.sum()
    val totalCliCalls: Int get() = cliCalls.values.sum()
    val totalCalls: Int get() = totalMcpCalls + totalCliCalls
    /**
     * Sums both channels, e.g. MCP {a:100} with CLI {b:50} gives 150.
     */
    val totalDurationMs: Long get() = mcpDurationMs.values.sum() + cliDurationMs.values.sum()

    /** Merge another usage block into this one. */
    operator fun plus(other: EmbarkUsage): EmbarkUsage = EmbarkUsage(
        mcpCalls = mergeIntMaps(mcpCalls, other.mcpCalls),
        mcpDurationMs = mergeLongMaps(mcpDurationMs, other.mcpDurationMs),
        cliCalls = mergeIntMaps(cliCalls, other.cliCalls),
        cliDurationMs = mergeLongMaps(cliDurationMs, other.cliDurationMs),
    )

    companion object {
        // Shared zero value that works as the start of a fold over plus.
        val EMPTY: EmbarkUsage = EmbarkUsage()

        // Returns the other map itself when one side is empty, so the result may be the caller's
        // instance; otherwise it copies a and adds b, e.g. {x:1} + {x:2,y:3} gives {x:3,y:3}.
        private fun mergeIntMaps(a: Map<String, Int>, b: Map<String, Int>): Map<String, Int> {
            if (a.isEmpty()) return b
            if (b.isEmpty()) return a
            val out = HashMap<String, Int>(a)
            for ((k, v) in b) out.merge(k, v, Int::plus)
            return out
        }

        // Same merge for duration maps, summing with Long addition.
        private fun mergeLongMaps(a: Map<String, Long>, b: Map<String, Long>): Map<String, Long> {
            if (a.isEmpty()) return b
            if (b.isEmpty()) return a
            val out = HashMap<String, Long>(a)
            for ((k, v) in b) out.merge(k, v, Long::plus)
            return out
        }
    }
}
