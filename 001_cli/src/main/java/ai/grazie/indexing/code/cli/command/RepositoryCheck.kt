package ai.grazie.indexing.code.cli.command

import java.nio.file.Path

/**
 * The discovered repository, or null, is returned with the row for later checks to use.
 */
internal suspend fun DoctorCommand.repositoryCheck(cwd: Path): Pair<CheckStatus, DiscoveredRepository?> {
    val repo = discoverRepository(cwd)
    return when {
        repo == null -> fail("no git repo at '$cwd' (run from a directory with a Git remote)")
        else -> ok("${repo.name ?: repo.repositoryId} (${repo.remoteUrl})")
    } to repo
}
