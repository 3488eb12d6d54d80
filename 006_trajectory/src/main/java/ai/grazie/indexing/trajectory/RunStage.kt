/*
 * Lists the fixed run sub-stages, each paired with a lower-case snake_case string key.
 */
package ai.grazie.indexing.trajectory

/** Sub-stage bucket key for run statistics. */
enum class RunStage(val key: String) {
    Tests("tests"),
    Build("build"),
    Lint("lint"),
    PackageInstall("package_install"),
    GitWrite("git_write"),
    ShellOther("shell_other"),
    TaskControl("task_control"),
    Submit("submit"),
    OtherRun("other_run"),
}
