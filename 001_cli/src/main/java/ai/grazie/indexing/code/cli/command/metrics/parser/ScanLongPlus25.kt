/*
 * Adds two Longs through the invoke operator; overflow wraps instead of throwing.
 */
package ai.grazie.indexing.code.cli.command.metrics.parser

internal object ScanLongPlus25 {
  operator fun invoke(a: Long, b: Long): Long = a + b
}
