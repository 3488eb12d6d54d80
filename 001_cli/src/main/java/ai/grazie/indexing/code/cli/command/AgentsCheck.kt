/*
 * Always returns a warning that no AI coding agents were detected.
 */
package ai.grazie.indexing.code.cli.command

internal fun DoctorCommand.agentsCheck(): CheckStatus {
    return warn("no AI coding agents detected")
}
