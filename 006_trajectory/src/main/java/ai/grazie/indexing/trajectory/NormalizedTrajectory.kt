/*
 * Pairs a list of turns with string-keyed hook event integers, both empty by default.
 */
package ai.grazie.indexing.trajectory

data class NormalizedTrajectory(
    val turns: List<NormalizedTurn> = emptyList(),
    val hookEvents: Map<String, Int> = emptyMap()
)
