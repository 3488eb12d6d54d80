/*
 * Lets a MetricsOverview's count-delta formatter be passed as a (Long, Long) -> String function,
 * previous value first.
 */
package ai.grazie.indexing.code.cli.command.metrics

private class FormatCountDelta(private val metrics: MetricsOverview) : (Long, Long) -> String {
    override fun invoke(previous: Long, current: Long): String =
        metrics.formatCountDelta(previous, current)
}
