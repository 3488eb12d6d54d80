/*
 * Holds either a loaded MetricsDataset or an error message; both default to null.
 */
package ai.grazie.indexing.code.cli.command.metrics

internal data class MetricsLoadResult(val dataset: MetricsDataset? = null, val error: String? = null)
