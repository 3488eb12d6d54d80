/*
 * Looks for the embark executable of the current build channel in the install directory. It
 * reports the result as Resolved with a normalized absolute path, or as Skipped with a message
 * asking the user to install first. The OS check reads the os.name property directly.
 */
package ai.grazie.indexing.code.cli.command.install

import ai.grazie.indexing.code.cli.BuildInfo
import ai.grazie.indexing.code.cli.EmbarkPaths
import java.nio.file.Files
import java.nio.file.Path
import org.slf4j.LoggerFactory

/**
 * Resolves the absolute path of the currently-installed embark binary.
 */
object HookInstaller {
  private val logger = LoggerFactory.getLogger(HookInstaller::class.java)

  sealed class Outcome {
    data class Resolved(val embarkBinary: Path) : Outcome()
    data class Skipped(val reason: String) : Outcome()
  }

  fun resolveBinary(): Outcome {
    val installDir = EmbarkPaths.resolveInstallDir()
    val isWindows = System.getProperty("os.name").lowercase().contains("win")
    val extension = if (isWindows) ".exe" else ""

    val channel = BuildInfo.channel
    // Candidates are tried in order; for a channel `c` on Windows that is `c_binary.exe`, then
    // `c.exe`.
    val candidates = listOf(
        installDir.resolve("${channel}_binary$extension"),
        installDir.resolve("$channel$extension"),
    )

    // A candidate qualifies only as a regular file that is also executable, so directories are
    // passed over.
    val existing = candidates.firstOrNull { Files.isRegularFile(it) && Files.isExecutable(it) }
    if (existing == null) {
      logger.info("Could not resolve embark binary in {}: {}", installDir, candidates)
      return Outcome.Skipped(
        "embark binary not found in $installDir — install via the official installer first",
      )
    }
    // Normalizing drops `.` and `..` segments from the absolute path.
    return Outcome.Resolved(existing.toAbsolutePath().normalize())
  }
}
