package ai.grazie.indexing.code.cli.command

import java.nio.file.Path
import kotlin.jvm.internal.Ref

/**
 * The discovered repository, or null, is written to the shared ref for later checks to use.
 */
internal suspend fun DoctorCommand.repositoryCheck(repo: Ref.ObjectRef<DiscoveredRepository?>, cwd: Path): CheckStatus {
    repo.element = discoverRepository(cwd)
    val r = repo.element
    return when {
        r == null -> fail("no git repo at '$cwd' (run from a directory with a Git remote)")
        else -> ok("${r.name ?: r.repositoryId} (${r.remoteUrl})")
    }
}
