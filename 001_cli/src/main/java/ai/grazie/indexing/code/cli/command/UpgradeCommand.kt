/*
 * Implements the upgrade subcommand, which works out a target version, decides whether to install
 * it and then replaces the channel's binary in the install directory. `run` picks the target from
 * `--version` or from `UpdateChecker`, applies the `--force` and `--check` options, and hands off
 * to `upgrade`. `upgrade` builds a platform-specific file name from `detectPlatform` and
 * `detectArch` and downloads to a temp file. It then moves that file into place, marks it
 * executable and reports any legacy migration. Failures print to stderr and exit with status 1
 * through `ProgramResult`.
 */
package ai.grazie.indexing.code.cli.command

import ai.grazie.indexing.code.cli.BuildInfo
import ai.grazie.indexing.code.cli.EmbarkPaths
import ai.grazie.indexing.code.cli.command.util.UpdateChecker
import ai.grazie.indexing.code.cli.config.servicesUrl
import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.core.ProgramResult
import com.github.ajalt.clikt.parameters.options.flag
import com.github.ajalt.clikt.parameters.options.option
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.isSuccess
import io.ktor.utils.io.jvm.javaio.toInputStream
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.PosixFilePermission
import kotlinx.coroutines.runBlocking

/**
 * `embark upgrade` — check for and install newer versions of the CLI.
 *
 * 1. Fetch the latest version for the current release channel
 * 2. Compare against the currently running version
 * 3. If newer (or --force), download the platform binary into the install
 *    directory and set executable permissions
 *
 * Use --check to preview without installing.
 * Use --force to reinstall even if already on the latest version.
 * Use --version to install a specific version.
 */
class UpgradeCommand : CliktCommand(
    name = "upgrade",
    help = "Check for updates and upgrade Embark CLI to the latest version",
) {
    /**
     * Boolean flag, false unless given; it only matters when no newer version was found.
     */
    private val force by option("--force", help = "Force upgrade even if already on the latest version").flag()
    private val check by option("--check", help = "Only check for updates, don't install").flag()
    /**
     * Null when the option is absent, which is what selects the latest-version lookup below.
     */
    private val version by option("--version", help = "Upgrade to a specific version instead of the latest")

    /**
     * `runBlocking` bridges Clikt's synchronous `run` to the suspending download in `upgrade`.
     */
    override fun run() = runBlocking {
        val currentVersion = BuildInfo.version
        val channel = BuildInfo.channel

        // An explicit version skips the network lookup entirely, so a null here can only come from
        // a failed fetch.
        val targetVersion = version ?: UpdateChecker.fetchLatestVersion(channel)
        if (targetVersion == null) {
            echo("Error: unable to fetch latest version. Check your network connection.", err = true)
            throw ProgramResult(1)
        }

        val hasUpdate = if (version != null) {
            // Explicit version specified — install regardless
            true
        } else {
            UpdateChecker.isNewerVersion(targetVersion, currentVersion)
        }

        // With neither a newer version nor `--force`, the command stops here, even if `--check`
        // was also given.
        if (!hasUpdate && !force) {
            echo("Embark $currentVersion — already on the latest version.")
            return@runBlocking
        }

        echo("Embark $currentVersion → $targetVersion (channel: $channel)")

        // `--check` exits after printing the transition line, so it previews without downloading,
        // even when combined with `--force`.
        if (check) return@runBlocking

        upgrade(targetVersion, channel)
    }

    private suspend fun upgrade(version: String, channel: String) {
        val platform = detectPlatform()
        val arch = detectArch()
        val isWindows = platform == "windows"

        echo("Downloading $version ($platform-$arch)...")

        // For example, Linux on amd64 at version 1.2.3 gives "embark-native-linux-x64-1.2.3", and
        // Windows appends ".exe".
        val binaryFilename = "embark-native-$platform-$arch-$version${if (isWindows) ".exe" else ""}"
        val binaryUrl = servicesUrl("https://packages.example/files/p/releases/$channel/v$version/$binaryFilename")

        // Download to a temp file first
        val tempFile = Files.createTempFile("embark-upgrade-", if (isWindows) ".exe" else "")
        // Non-success statuses go through `error`, which throws, so they share this catch with
        // network and I/O failures; the temp file is removed before exiting 1.
        try {
            HttpClient(CIO).use { http ->
                val httpResponse = http.get(binaryUrl)
                if (!httpResponse.status.isSuccess()) {
                    error("Unexpected HTTP status: ${httpResponse.status}")
                }
                httpResponse.bodyAsChannel().toInputStream().use { inputStream ->
                    Files.copy(inputStream, tempFile, StandardCopyOption.REPLACE_EXISTING)
                }
            }
        } catch (e: Exception) {
            Files.deleteIfExists(tempFile)
            echo("Error: Failed to download binary from $binaryUrl", err = true)
            echo("  ${e.message}", err = true)
            throw ProgramResult(1)
        }

        // Determine target path
        val installDir = EmbarkPaths.resolveInstallDir()
        Files.createDirectories(installDir)
        // The installed name depends only on the channel, so channel "stable" always yields
        // "stable_binary" and each upgrade overwrites the same file.
        val binaryName = if (isWindows) "${channel}_binary.exe" else "${channel}_binary"
        val targetPath = installDir.resolve(binaryName)

        echo("Installing to $targetPath...")

        // On Windows, move the existing binary aside first
        if (isWindows && Files.exists(targetPath)) {
            // Only one backup is kept: the previous ".old" is deleted because `Files.move` without
            // `REPLACE_EXISTING` fails when the destination exists.
            val backupPath = targetPath.resolveSibling("${targetPath.fileName}.old")
            Files.deleteIfExists(backupPath)
            Files.move(targetPath, backupPath)
        }

        // `REPLACE_EXISTING` overwrites the old binary on non-Windows platforms; on Windows the
        // target was already moved aside.
        Files.move(tempFile, targetPath, StandardCopyOption.REPLACE_EXISTING)
        setExecutable(targetPath)

        if (EmbarkPaths.migrateLegacyBinaries()) {
            echo("")
            echo("Migrated installation from ${EmbarkPaths.getLegacyInstallDir()} to $installDir")
            echo("A redirect wrapper was left at the old location for compatibility.")
            echo("Restart your terminal for PATH changes to take effect.")
        }

        echo("Upgraded to $version.")
    }

    /**
     * Adds only owner-execute and keeps the existing bits; on file systems without POSIX
     * attributes the step is skipped.
     */
    private fun setExecutable(path: Path) {
        try {
            val perms = Files.getPosixFilePermissions(path).toMutableSet()
            perms.add(PosixFilePermission.OWNER_EXECUTE)
            Files.setPosixFilePermissions(path, perms)
        } catch (_: UnsupportedOperationException) {
            // File system without POSIX permissions
        }
    }

    private fun detectPlatform(): String {
        val os = System.getProperty("os.name").lowercase()
        return when {
            os.contains("linux") -> "linux"
            // The mac and darwin check must come before "win", because "darwin" contains "win" and
            // would otherwise map to windows.
            os.contains("mac") || os.contains("darwin") -> "macos"
            os.contains("win") -> "windows"
            else -> error("Unsupported platform: ${System.getProperty("os.name")}")
        }
    }

    private fun detectArch(): String {
        // Only the two 64-bit families are mapped, so "amd64" becomes "x64" and any other value,
        // such as "x86", aborts the upgrade.
        val arch = System.getProperty("os.arch").lowercase()
        return when (arch) {
            "aarch64", "arm64" -> "arm64"
            "x86_64", "amd64" -> "x64"
            else -> error("Unsupported architecture: ${System.getProperty("os.arch")}")
        }
    }
}
