/*
 * Wraps a Kotlin two-argument lambda as a java.util.function.BiFunction whose apply calls it.
 */
package ai.grazie.indexing.code.cli.command.metrics.parser

import java.util.function.BiFunction

private class BiFunctionAdapter<T, U, R>(private val function: (T, U) -> R) : BiFunction<T, U, R> {
  override fun apply(t: T, u: U): R = function(t, u)
}
