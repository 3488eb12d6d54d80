/*
 * Returns a plus b as Int, so a call reads like a function.
 */
package ai.grazie.indexing.code.cli.command.metrics.parser

internal object ScanIntPlus41 {
  operator fun invoke(a: Int, b: Int): Int = a + b
}
