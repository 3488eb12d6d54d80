// Stand-in for the outside library ai.grazie.code.indexing.vcs.log (git repository facts), written from this tree's callers.
package ai.grazie.code.indexing.vcs.log

import ai.grazie.code.indexing.ce.impl.EmbGitProvidersImpl
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

object GitLogUtils {
    /** The absolute top directory of the git work tree that holds [path], or null when it is in none. */
    suspend fun resolveGitRepoRoot(gitProviders: EmbGitProvidersImpl, path: Path): Path? {
        val dir = path.toAbsolutePath().let { if (Files.isRegularFile(it)) it.parent else it }
        return gitProviders.text(dir, "rev-parse", "--show-toplevel")?.let { Paths.get(it).toAbsolutePath() }
    }

    /** The URL of the remote `origin`, else of the first remote, or null when the repository has none. */
    suspend fun getGitRemoteUrl(repoRoot: Path, gitProviders: EmbGitProvidersImpl): String? {
        val remotes = gitProviders.text(repoRoot, "remote")?.lines()?.map { it.trim() } ?: return null
        val remote = remotes.firstOrNull { it == "origin" } ?: remotes.first()
        return gitProviders.text(repoRoot, "remote", "get-url", remote)
    }
}
