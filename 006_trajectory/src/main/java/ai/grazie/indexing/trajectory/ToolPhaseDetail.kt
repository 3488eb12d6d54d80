/*
 * Bundles a call's phase with its explore, edit and run stage keys.
 */
package ai.grazie.indexing.trajectory

data class ToolPhaseDetail(val phase: Phase, val exploreStage: String, val editStage: String, val runStage: String)
