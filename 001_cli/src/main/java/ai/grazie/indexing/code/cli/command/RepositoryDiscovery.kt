package ai.grazie.indexing.code.cli.command

import ai.grazie.code.indexing.ce.impl.EmbGitProvidersImpl
import ai.grazie.code.indexing.types.vcs.RepositoryIdUtils
import ai.grazie.code.indexing.vcs.log.GitLogUtils
import org.slf4j.LoggerFactory
import java.nio.file.Path

/**
 * Repository discovery logic.
 *
 * Repository identity resolution:
 * - From a local path: resolve the git repository root and its remote URL
 * - From a remote URL: Use RepositoryIdUtils.getRepositoryIdByUrl()
 */
object RepositoryDiscovery {
    private val logger = LoggerFactory.getLogger(RepositoryDiscovery::class.java)

    /**
     * Discover repository from a local path.
     * Validates it's a git repository and extracts remote URL and identity.
     *
     * @param path Path to git repository (or subdirectory within it)
     * @param name Optional display name for the repository
     * @return DiscoveredRepository or null if not a valid git repo
     */
    suspend fun discoverFromPath(path: Path, name: String? = null): DiscoveredRepository? {
        // Timestamps bracket each step so the single info log can report per-step durations; t0 to
        // t4 also gives the total.
        val t0 = System.nanoTime()

        val gitProviders = EmbGitProvidersImpl()
        val t1 = System.nanoTime()

        // The given path may be a subdirectory, so the root is resolved first and everything after
        // uses the root, not the input path.
        val repoRoot = GitLogUtils.resolveGitRepoRoot(gitProviders, path)
        val t2 = System.nanoTime()

        if (repoRoot == null) {
            logger.warn("Not a git repository: $path")
            return null
        }

        val remoteUrl = GitLogUtils.getGitRemoteUrl(repoRoot, gitProviders)
        val t3 = System.nanoTime()

        // A blank remote is treated like a missing one, since the repository id is derived from
        // the URL and cannot be built without it.
        if (remoteUrl.isNullOrBlank()) {
            logger.warn("No git remote URL found for: $repoRoot")
            return null
        }

        val repositoryId = RepositoryIdUtils.getRepositoryIdByUrl(remoteUrl)
        val t4 = System.nanoTime()

        logger.info(
            "Repository discovery timings (ms): providers-init={}, resolveGitRepoRoot={}, getGitRemoteUrl={}, getRepositoryIdByUrl={}, total={}",
            ms(t0, t1), ms(t1, t2), ms(t2, t3), ms(t3, t4), ms(t0, t4),
        )

        // The display name falls back to the root's last path segment; fileName is null for a
        // filesystem root, leaving the name null.
        return DiscoveredRepository(
            path = repoRoot,
            remoteUrl = remoteUrl,
            repositoryId = repositoryId,
            name = name ?: repoRoot.fileName?.toString(),
        )
    }

    /**
     * Discover repository from a remote URL directly.
     * This doesn't validate the path exists locally.
     *
     * @param remoteUrl The git remote URL
     * @param path Path to use as working directory (can be non-existent for remote-only)
     * @param name Optional display name
     * @return DiscoveredRepository
     */
    fun fromRemoteUrl(
        remoteUrl: String,
        path: Path,
        name: String? = null,
    ): DiscoveredRepository {
        // No git lookup happens here, so the path is stored as given even if it does not exist.
        val repositoryId = RepositoryIdUtils.getRepositoryIdByUrl(remoteUrl)

        return DiscoveredRepository(
            path = path,
            remoteUrl = remoteUrl,
            repositoryId = repositoryId,
            name = name ?: path.fileName?.toString(),
        )
    }

    /**
     * Integer division truncates, so a step shorter than one millisecond logs as 0.
     */
    private fun ms(a: Long, b: Long): Long = (b - a) / 1_000_000
}
