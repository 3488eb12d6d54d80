/*
 * Lets a MetricsOverview's delta formatter be passed as a (Long, Long) -> String function,
 * previous value first.
 */
package ai.grazie.indexing.code.cli.command.metrics

private class FormatDelta(private val metrics: MetricsOverview) : (Long, Long) -> String {
    override fun invoke(previous: Long, current: Long): String =
        metrics.formatDelta(previous, current)
}
