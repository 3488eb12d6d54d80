/*
 * Compares this build's version with the latest one published on its update channel and turns the
 * result into a doctor row; a dev build is skipped before any network call, and an unreachable
 * channel only warns.
 */
package ai.grazie.indexing.code.cli.command

import ai.grazie.indexing.code.cli.BuildInfo
import ai.grazie.indexing.code.cli.command.util.UpdateChecker

internal suspend fun DoctorCommand.versionCheck(): CheckStatus = when {
    BuildInfo.version == "dev" -> skip("dev build")
    else -> {
        val channel = BuildInfo.channel
        val latest = UpdateChecker.fetchLatestVersion(channel)
        when {
            latest == null -> warn("could not reach update channel")
            UpdateChecker.isNewerVersion(latest, BuildInfo.version) ->
                warn("$latest available — run: ${BuildInfo.channel} upgrade")
            else -> ok("up to date")
        }
    }
}
