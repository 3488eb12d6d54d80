/*
 * Turns a normalized tool call into a ToolPhaseDetail by asking separate classifiers for the phase
 * and for the explore, edit and run stage keys, choosing the agent path or the plain tool path
 * first.
 */
package ai.grazie.indexing.trajectory

object ToolClassifier {
    fun classify(call: NormalizedToolCall): ToolPhaseDetail {
        // Either the name Agent or a non-null subtype sends the call down the agent branch.
        if (call.toolName != "Agent" && call.agentSubtype == null) {
            val phase = PhaseClassifier.classify(call.toolName, call.shellCommandBody, call.isEmbark, call.isApplyPatch)
            return ToolPhaseDetail(
                phase,
                ExploreStageClassifier.classify(call.toolName, call.shellCommandBody, call.isEmbark).key,
                EditStageClassifier.classify(call.toolName, call.isApplyPatch).key,
                RunStageClassifier.classify(call.toolName, call.shellCommandBody).key,
            )
        } else {
            // Agent calls are classified by their subtype; edit and run stages fall back to "other".
            val phase = PhaseClassifier.classifyAgent(call.agentSubtype)
            return ToolPhaseDetail(phase, ExploreStageClassifier.classify("Agent", subagentType = call.agentSubtype).key, EditStage.OtherEdit.key, RunStage.OtherRun.key)
        }
    }
}
