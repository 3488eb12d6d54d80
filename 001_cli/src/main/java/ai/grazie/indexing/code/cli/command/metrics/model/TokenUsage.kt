/*
 * Holds four token counters that add field by field and sum into one billed total.
 */
package ai.grazie.indexing.code.cli.command.metrics.model

/**
 * Aggregated token usage. Instances are combined with [plus].
 */
public data class TokenUsage(
    val input: Long = 0L,
    val output: Long = 0L,
    val cacheCreation: Long = 0L,
    val cacheRead: Long = 0L,
) {
    /**
     * Adds each counter to its counterpart, e.g. input 3 plus input 5 gives 8; the zero defaults
     * make TokenUsage() leave any value unchanged when added.
     */
    public operator fun plus(other: TokenUsage): TokenUsage = TokenUsage(
        input = input + other.input,
        output = output + other.output,
        cacheCreation = cacheCreation + other.cacheCreation,
        cacheRead = cacheRead + other.cacheRead,
    )

    /**
     * Counts cache creation and cache reads alongside input and output, e.g. 10 + 5 + 2 + 3 gives
     * 20.
     */
    public val totalBilled: Long get() = input + output + cacheCreation + cacheRead
}
