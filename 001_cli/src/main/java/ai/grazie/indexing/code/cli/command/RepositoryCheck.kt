package ai.grazie.indexing.code.cli.command

import java.nio.file.Path

/**
 * The discovered repository, or null, is returned with the row for later checks to use.
 */
internal suspend fun DoctorCommand.repositoryCheck(cwd: Path): Pair<CheckStatus, DiscoveredRepository?> {
    val r = discoverRepository(cwd)
    return when {
        r == null -> fail("no git repo at '$cwd' (run from a directory with a Git remote)")
        else -> ok("${r.name ?: r.repositoryId} (${r.remoteUrl})")
    } to r
}
