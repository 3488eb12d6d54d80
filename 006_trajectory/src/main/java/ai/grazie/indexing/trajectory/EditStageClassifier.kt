package ai.grazie.indexing.trajectory

/** Maps each CLI's native edit-tool vocabulary onto a shared [EditStage]. */
object EditStageClassifier {

    /**
     * @param toolName the raw tool name (e.g. `Bash`, `Edit`, `Write`, `apply_patch`).
     * @param isApplyPatch true when [toolName] is a command that runs `apply_patch`.
     */
    fun classify(toolName: String?, isApplyPatch: Boolean = false): EditStage = when {
        // isApplyPatch is checked first, so a Bash call running apply_patch counts as ApplyPatch
        // rather than OtherEdit.
        isApplyPatch || toolName == "apply_patch" -> EditStage.ApplyPatch
        // Tool names are matched case-sensitively, so "write" or "edit" fall through to OtherEdit.
        toolName == "Write" -> EditStage.WriteFile
        toolName == "Edit" -> EditStage.EditFile
        toolName == "MultiEdit" -> EditStage.MultiEdit
        toolName == "NotebookEdit" -> EditStage.NotebookEdit
        else -> EditStage.OtherEdit
    }

    /** Junie's action types, with or without the `action_` prefix. */
    fun classifyJunieAction(actionKey: String): EditStage = when (actionKey.removePrefix("action_")) {
        "apply_patch" -> EditStage.ApplyPatch
        "create" -> EditStage.WriteFile
        "undo_edit", "rename_element" -> EditStage.EditFile
        "multi_edit" -> EditStage.MultiEdit
        "search_replace" -> EditStage.EditFile
        else -> EditStage.OtherEdit
    }
}
