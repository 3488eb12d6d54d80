/*
 * Makes sure an `embark` command can be launched, creating one that forwards to `embark-eap` when
 * only that variant exists. ensureEmbarkAlias is the entry point. It probes each name through
 * exists, which checks the install directory, then the legacy directory, then the system PATH. It
 * calls installAlias only when `embark` is absent but `embark-eap` is found. The alias is written
 * into the install directory as a relative symlink, a bash wrapper or a batch file, depending on
 * the platform and on where `embark-eap` lives. Errors while writing become a warning Result
 * instead of propagating.
 */
package ai.grazie.indexing.code.cli.command.install

import ai.grazie.indexing.code.cli.EmbarkPaths
import java.nio.file.Files
import java.nio.file.Path
import org.slf4j.LoggerFactory

object EmbarkAliasManager {
  private val logger = LoggerFactory.getLogger(EmbarkAliasManager::class.java)
  private val isWindows = EmbarkPaths.isWindows
  private val installDir: Path = EmbarkPaths.resolveInstallDir()
  private val legacyInstallDir: Path = EmbarkPaths.getLegacyInstallDir()

  data class Result(
    val detectedChannel: String?,
    val aliasInstalled: Boolean,
    val message: String,
  )

  /**
   * An existing `embark` wins and nothing is written; for example, finding both names gives
   * channel "embark (embark-eap also available)" with aliasInstalled false.
   */
  fun ensureEmbarkAlias(): Result {
    val hasEmbark = exists("embark")
    val hasEmbarkEap = exists("embark-eap")

    if (hasEmbark) {
      val channel = if (hasEmbarkEap) "embark (embark-eap also available)" else "embark"
      return Result(channel, false, "Using $channel")
    }

    if (hasEmbarkEap) {
      return try {
        installAlias()
        Result("embark-eap", true, "Installed embark alias pointing to embark-eap")
      } catch (e: Exception) {
        logger.warn("Failed to install embark alias: {}", e.message)
        Result("embark-eap", false, "Warning: could not install embark alias: ${e.message}")
      }
    }

    return Result(null, false, "No embark installation detected")
  }

  /**
   * On Windows the two directories are probed only for the `.bat` file, while the PATH lookup uses
   * the bare name.
   */
  private fun exists(name: String): Boolean {
    val localName = if (isWindows) "$name.bat" else name
    if (Files.exists(installDir.resolve(localName))) {
      return true
    }
    if (Files.exists(legacyInstallDir.resolve(localName))) {
      return true
    }
    return isOnPath(name)
  }

  private fun isOnPath(command: String): Boolean {
    return try {
      val cmd = if (isWindows) listOf("where", command) else listOf("which", command)
      val process = ProcessBuilder(cmd)
        .redirectErrorStream(true)
        .start()
      // The merged output is drained before waitFor so the child cannot stall on a full pipe. Exit
      // code 0 means the command was found, and any launch error counts as not found.
      process.inputStream.readAllBytes()
      process.waitFor() == 0
    } catch (_: Exception) {
      false
    }
  }

  private fun installAlias() {
    Files.createDirectories(installDir)
    if (isWindows) {
      installWindowsAlias()
    } else {
      installUnixAlias()
    }
  }

  private fun installUnixAlias() {
    val aliasPath = installDir.resolve("embark")
    val embarkEapPath = installDir.resolve("embark-eap")
    val legacyEmbarkEapPath = legacyInstallDir.resolve("embark-eap")

    if (Files.exists(embarkEapPath)) {
      // The link target is relative, so it resolves against the link's own directory, which is the
      // `embark-eap` found just above.
      Files.createSymbolicLink(aliasPath, Path.of("embark-eap"))
    } else if (Files.exists(legacyEmbarkEapPath)) {
      // The legacy copy is called by its absolute path, and exec with "$@" hands every argument
      // through unchanged.
      aliasPath.toFile().writeText("#!/bin/bash\nexec \"${legacyEmbarkEapPath.toAbsolutePath()}\" \"$@\"\n")
      aliasPath.toFile().setExecutable(true)
    } else {
      // Fallback: assume PATH resolves
      aliasPath.toFile().writeText("#!/bin/bash\nexec embark-eap \"$@\"\n")
      // Reached when ensureEmbarkAlias found `embark-eap` only on PATH, because on Unix neither
      // directory holds the bare name.
      aliasPath.toFile().setExecutable(true)
    }
  }

  private fun installWindowsAlias() {
    val aliasPath = installDir.resolve("embark.bat")
    val embarkEapBat = installDir.resolve("embark-eap.bat")
    val legacyEmbarkEapBat = legacyInstallDir.resolve("embark-eap.bat")

    // Windows gets batch wrappers instead of a symlink; `%*` forwards all arguments, and the lines
    // end in CRLF.
    if (Files.exists(embarkEapBat)) {
      aliasPath.toFile().writeText("@echo off\r\n\"${embarkEapBat.toAbsolutePath()}\" %*\r\n")
    } else if (Files.exists(legacyEmbarkEapBat)) {
      aliasPath.toFile().writeText("@echo off\r\n\"${legacyEmbarkEapBat.toAbsolutePath()}\" %*\r\n")
    } else {
      aliasPath.toFile().writeText("@echo off\r\nembark-eap %*\r\n")
    }
  }
}
