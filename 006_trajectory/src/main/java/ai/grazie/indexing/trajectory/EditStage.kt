package ai.grazie.indexing.trajectory

/**
 * The kind of edit operation a trajectory performed, independent of any one CLI's tool naming.
 *
 * Different coding CLIs reach the same edit through different tools. Normalizing to a stage lets
 * the caller ask "did the edit happen via a patch?" uniformly across CLIs.
 */
enum class EditStage(val key: String) {
    /**
     * The key strings are separate from the enum names, so renaming a constant does not change the
     * key.
     */
    WriteFile("write_file"),
    EditFile("edit_file"),
    MultiEdit("multi_edit"),
    NotebookEdit("notebook_edit"),
    ApplyPatch("apply_patch"),
    OtherEdit("other_edit");
}
