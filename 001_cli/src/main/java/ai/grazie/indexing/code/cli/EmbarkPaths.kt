package ai.grazie.indexing.code.cli

import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.readText
import kotlin.io.path.writeText
import org.slf4j.LoggerFactory

/**
 * Canonical filesystem paths for embark binaries and app data.
 *
 * Centralizes all path resolution logic so that install dir, app folder,
 * and migration of legacy paths (e.g. `~/.bin`) are consistent.
 */
object EmbarkPaths {
    private val logger = LoggerFactory.getLogger(EmbarkPaths::class.java)

    /**
     * Matches any os.name containing "win", case-insensitively.
     */
    val isWindows: Boolean = System.getProperty("os.name").lowercase().contains("win")

    /** Binary names that indicate embark is actually installed (not just leftover redirects). */
    private val EMBARK_ACTUAL_BINARIES = listOf(
        "embark_binary", "embark_binary.exe",
        "embark-eap_binary", "embark-eap_binary.exe",
    )

    /** All files belonging to an install: wrapper scripts, binaries and their `.old` leftovers. */
    private val EMBARK_INSTALL_FILES = listOf(
        "embark", "embark.bat",
        "embark-eap", "embark-eap.bat",
        "embark_binary", "embark_binary.exe", "embark_binary.exe.old",
        "embark-eap_binary", "embark-eap_binary.exe", "embark-eap_binary.exe.old",
        "run-embark.sh", "run-embark.ps1", "run-embark.sh.old",
        "run-embark-eap.sh", "run-embark-eap.ps1",
    )

    private fun homeDir(): Path =
        Path.of(
            System.getenv("HOME")
                ?: System.getProperty("user.home")
                ?: throw IllegalStateException(
                    "Cannot determine home directory. Set the EMBARK_HOME environment variable."
                )
        )

    private fun localAppData(): String =
        System.getenv("LOCALAPPDATA")
            ?: Path.of(System.getProperty("user.home"), "AppData", "Local").toString()

    // ── Canonical paths ──────────────────────────────────────────────────

    /** Directory where app data lives; EMBARK_HOME overrides the default location. */
    fun resolveAppFolder(): Path {
        val explicit = System.getenv("EMBARK_HOME")
        // A non-blank EMBARK_HOME is used as given, made absolute relative to the working
        // directory.
        if (!explicit.isNullOrBlank()) return Path.of(explicit).toAbsolutePath().normalize()
        return if (isWindows) {
            Path.of(localAppData(), "EmbArk").toAbsolutePath().normalize()
        } else {
            homeDir().resolve(".embark").toAbsolutePath().normalize()
        }
    }

    /** Directory where embark binaries and wrapper scripts live. */
    fun resolveInstallDir(): Path =
        if (isWindows) {
            Path.of(localAppData(), "EmbArk", "bin").toAbsolutePath().normalize()
        } else {
            homeDir().resolve(".embark").resolve("bin").toAbsolutePath().normalize()
        }

    // ── Legacy paths ─────────────────────────────────────────────────────

    /** Legacy `~/.bin` install dir. */
    fun getLegacyInstallDir(): Path = homeDir().resolve(".bin")

    /**
     * Legacy Windows app data folder at `~/.embark/` (without EMBARK_HOME).
     * Old canonical path replaced by `%LOCALAPPDATA%\EmbArk`.
     */
    fun getLegacyWindowsAppFolder(): Path? =
        if (isWindows) homeDir().resolve(".embark") else null

    // ── Migration ────────────────────────────────────────────────────────

    /**
     * Migrate embark binaries and wrapper scripts from [getLegacyInstallDir] to [resolveInstallDir].
     *
     * After moving, installs redirect wrappers at the old path so that persistent PATH
     * entries from previous sessions (or shell configs not yet reloaded) still resolve correctly.
     * Also updates PATH entries in shell configs (Unix) or registry (Windows).
     *
     * Returns true if any migration was performed.
     */
    fun migrateLegacyBinaries(): Boolean {
        val newDir = resolveInstallDir()
        val legacyDir = getLegacyInstallDir()
        // A legacy dir equal to the install dir (e.g. both resolve to the same normalized path)
        // would make every file "already at new location" and delete it, so migration stops here.
        if (!Files.exists(legacyDir) || legacyDir.normalize() == newDir.normalize()) return false

        // Only migrate if we actually have binaries to move — not just leftover redirect files
        val hasActualBinaries = EMBARK_ACTUAL_BINARIES.any { Files.exists(legacyDir.resolve(it)) }
        // Guards against re-running after a previous migration: once only redirect wrappers remain
        // in the legacy dir, this returns false and they are left in place.
        if (!hasActualBinaries) return false

        logger.info("Migrating embark binaries from {} to {}", legacyDir, newDir)
        Files.createDirectories(newDir)

        var migratedAny = false
        for (fileName in EMBARK_INSTALL_FILES) {
            val legacyFile = legacyDir.resolve(fileName)
            // Checks isSymbolicLink too because Files.exists follows links and reports false for a
            // dangling symlink, which still needs moving or removing.
            if (!Files.exists(legacyFile) && !Files.isSymbolicLink(legacyFile)) continue
            val targetFile = newDir.resolve(fileName)
            try {
                // An existing target wins; the legacy copy is deleted instead of overwriting the
                // newer install. Either branch counts as migrated.
                if (!Files.exists(targetFile)) {
                    Files.move(legacyFile, targetFile)
                    logger.info("Moved {} to {}", fileName, newDir)
                } else {
                    Files.deleteIfExists(legacyFile)
                    logger.info("Removed legacy {} (already at new location)", fileName)
                }
                migratedAny = true
            } catch (e: Exception) {
                logger.warn("Failed to migrate {}: {}", fileName, e.message)
            }
        }

        if (migratedAny) {
            // Install redirect wrapper at old location so that stale PATH entries still work
            installLegacyRedirect(legacyDir, newDir)
            // Update PATH entries in shell configs / registry so new sessions use the new dir
            updatePathEntries(legacyDir, newDir)
        }
        return migratedAny
    }

    /**
     * Migrate embark app data from [getLegacyWindowsAppFolder] (`~/.embark/`)
     * to [resolveAppFolder] (`%LOCALAPPDATA%\EmbArk` by default).
     *
     * Only runs when EMBARK_HOME is NOT set (user hasn't explicitly chosen a path)
     * and the old directory exists.
     * Returns true if migration was performed.
     */
    fun migrateLegacyAppData(): Boolean {
        val legacyDir = getLegacyWindowsAppFolder() ?: return false
        val newDir = resolveAppFolder()
        if (!Files.exists(legacyDir) || legacyDir.normalize() == newDir.normalize()) return false
        // Only migrate if EMBARK_HOME is not explicitly set
        if (System.getenv("EMBARK_HOME").isNullOrBlank() == false) return false

        logger.info("Migrating embark app data from {} to {}", legacyDir, newDir)
        Files.createDirectories(newDir)

        // Move all children (files and directories)
        try {
            // Files.list returns a stream holding an open directory handle; `use` closes it, which
            // on Windows must happen before the directory can be deleted.
            Files.list(legacyDir).use { stream ->
                stream.forEach { entry ->
                    val target = newDir.resolve(entry.fileName)
                    try {
                        // Existing entries at the target are skipped and left behind in the legacy
                        // dir, which then keeps it from being removed as empty.
                        if (!Files.exists(target)) {
                            Files.move(entry, target)
                            logger.info("Moved {}", entry.fileName)
                        } else {
                            logger.info("Skipped {} (already at new location)", entry.fileName)
                        }
                    } catch (e: Exception) {
                        logger.warn("Failed to migrate {}: {}", entry.fileName, e.message)
                    }
                }
            }
        } catch (e: Exception) {
            logger.warn("Failed to list legacy app data directory: {}", e.message)
            // Returns false only when listing fails; individual move failures still leave the
            // result true.
            return false
        }

        // Try to remove the now-empty legacy directory
        tryRemoveEmptyDir(legacyDir)
        return true
    }

    // ── Redirect wrapper ────────────────────────────────────────────────

    /**
     * Install a lightweight redirect wrapper at the legacy location that
     * forwards to the new install dir. This handles persistent PATH entries
     * in shell configs or sessions that haven't reloaded yet.
     */
    private fun installLegacyRedirect(legacyDir: Path, newDir: Path) {
        try {
            Files.createDirectories(legacyDir)
            if (isWindows) {
                val redirect = legacyDir.resolve("embark.bat")
                val target = newDir.resolve("embark_binary.exe").toAbsolutePath()
                // CRLF line endings for cmd; `%*` forwards all arguments to the binary.
                redirect.writeText("@echo off\r\n\"$target\" %*\r\n")
            } else {
                val redirect = legacyDir.resolve("embark")
                val target = newDir.resolve("embark_binary").toAbsolutePath()
                // `exec` replaces the shell so exit code and signals belong to the binary; quoted
                // `"$@"` keeps arguments with spaces intact.
                redirect.writeText("#!/bin/bash\nexec \"$target\" \"$@\"\n")
                redirect.toFile().setExecutable(true)
            }
            logger.info("Installed redirect wrapper at {} pointing to {}", legacyDir, newDir)
        } catch (e: Exception) {
            logger.warn("Failed to install redirect wrapper at {}: {}", legacyDir, e.message)
        }
    }

    // ── PATH update ─────────────────────────────────────────────────────

    /**
     * Update PATH references in shell configs (Unix) or registry (Windows) so that
     * new sessions find the new install dir ahead of the old one.
     */
    fun updatePathEntries(oldDir: Path, newDir: Path): Boolean =
        if (isWindows) updateWindowsPath(oldDir, newDir) else updateUnixShellConfigs(oldDir, newDir)

    private fun updateUnixShellConfigs(oldDir: Path, newDir: Path): Boolean {
        val home = homeDir()
        val rcFiles = listOf(".bashrc", ".zshrc", ".profile").map { home.resolve(it) }
        var updated = false
        for (rcFile in rcFiles) {
            if (!Files.exists(rcFile)) continue
            try {
                val content = rcFile.readText()
                // Only lines that name PATH change, and the old dir stays after the new one, since it
                // may hold other programs: with oldDir `/home/u/.bin`, `PATH="/home/u/.bin:$PATH"`
                // becomes `PATH="/home/u/.embark/bin:/home/u/.bin:$PATH"`.
                val newContent = content.split("\n").joinToString("\n") { line ->
                    if ("PATH" in line) line.replace(oldDir.toString(), "$newDir:$oldDir") else line
                }
                if (newContent != content) {
                    rcFile.writeText(newContent)
                    logger.info("Updated PATH in {}: added {} before {}", rcFile.fileName, newDir, oldDir)
                    updated = true
                }
            } catch (e: Exception) {
                logger.warn("Failed to update PATH in {}: {}", rcFile.fileName, e.message)
            }
        }
        return updated
    }

    private fun updateWindowsPath(oldDir: Path, newDir: Path): Boolean {
        try {
            val pathKey = "HKCU\\Environment"
            val result = ProcessBuilder("reg", "query", pathKey, "/v", "Path")
                .redirectErrorStream(true).start()
            val output = result.inputStream.bufferedReader().readText()
            // Output is read fully before waiting, so a large reply cannot fill the pipe and block
            // the process.
            result.waitFor()
            if (result.exitValue() != 0) return false

            // Matches the value line of `reg query` output, accepting both REG_SZ and
            // REG_EXPAND_SZ; if neither form appears the update is skipped rather than guessed.
            // Only the first match is used.
            val regexMatch = """Path\s+REG_(?:EXPAND_)?SZ\s+(.+)""".toRegex().find(output) ?: return false
            val currentPath = regexMatch.groupValues[1].trim()
            val oldDirStr = oldDir.toString()
            if (oldDirStr !in currentPath) return false

            // Written back as REG_EXPAND_SZ regardless of the original type; `/f` overwrites
            // without prompting. The old dir stays after the new one, since it may hold other
            // programs.
            val newPath = currentPath.replace(oldDirStr, "$newDir;$oldDirStr")
            val setResult = ProcessBuilder(
                "reg", "add", pathKey, "/v", "Path", "/t", "REG_EXPAND_SZ", "/d", newPath, "/f"
            ).redirectErrorStream(true).start()
            // Output is drained so the child cannot block on a full pipe before waitFor returns.
            setResult.inputStream.readAllBytes()
            setResult.waitFor()
            if (setResult.exitValue() == 0) {
                logger.info("Updated Windows user PATH: added {} before {}", newDir, oldDir)
                return true
            }
        } catch (e: Exception) {
            logger.warn("Failed to update Windows PATH: {}", e.message)
        }
        return false
    }

    // ── Cleanup ─────────────────────────────────────────────────────────

    private fun tryRemoveEmptyDir(dir: Path) {
        try {
            // The listing stream is closed inside the check so the directory is not held open
            // during deletion.
            if (Files.isDirectory(dir) && Files.list(dir).use { it.count() } == 0L) {
                Files.deleteIfExists(dir)
                logger.info("Removed empty legacy directory: {}", dir)
            }
        } catch (e: Exception) {
            logger.debug("Could not remove legacy directory: {}", e.message)
        }
    }
}
