package ai.grazie.indexing.code.cli.command

import java.nio.file.Path
import java.nio.file.Paths
import org.slf4j.LoggerFactory

/**
 * Normalizes a CLI-provided `pathFilter` value into a repository-relative path.
 *
 * ### Behaviour
 * - `null` / blank:                       returned as `null`.
 * - `.` / `./`:                           resolved against [cwd] and repo-relative (e.g. `admin/api`).
 * - Absolute path under [repoRoot]:       converted to repo-relative (e.g. `src/main/kotlin`).
 * - Repo-relative path:                    returned unchanged (trimmed).
 * - Absolute path outside [repoRoot]:       returned as `null`.
 * - The repository root itself:           returned as `null`.
 */
object PathFilterNormalizer {

    private val logger = LoggerFactory.getLogger(PathFilterNormalizer::class.java)

    /**
     * @param pathFilter raw value the user passed via `--path-filter`, or `null`.
     * @param repoRoot path to the repository root.
     * @param cwd path of the shell's current working directory.
     * @return the repo-relative path, `null` to skip the filter, or the trimmed
     *         input when no normalization applies.
     */
    fun normalize(pathFilter: String?, repoRoot: Path, cwd: Path = Paths.get("").toAbsolutePath()): String? {
        if (pathFilter.isNullOrBlank()) return null
        val trimmed = pathFilter.trim()
        val absoluteRoot = repoRoot.toAbsolutePath().normalize()

        // Resolve `.` and `./` to cwd before any absolute-path handling.
        val absolute: Path? = when {
            // Only the exact strings "." and "./" map to cwd; other relative inputs such as
            // "./src" fall through to the pass-through branch.
            trimmed == "." || trimmed == "./" -> cwd.toAbsolutePath().normalize()
            Path.of(trimmed).isAbsolute -> Path.of(trimmed).normalize()
            else -> null
        }

        // Relative inputs are not checked against the repository, so a value like "../x" is
        // returned as is.
        if (absolute == null) return trimmed // not absolute, not `.`; passed through as is

        // Path.startsWith compares whole name elements, so "/repo2" is not under "/repo".
        if (!absolute.startsWith(absoluteRoot)) {
            logger.debug(
                "pathFilter '{}' resolves to '{}', which is outside repo root '{}'",
                pathFilter, absolute, absoluteRoot,
            )
            return null
        }
        val relative = absoluteRoot.relativize(absolute).toString()
        // Relativizing the root against itself gives an empty string, which turns into null so the
        // filter is skipped.
        return relative.ifEmpty { null }
    }
}
