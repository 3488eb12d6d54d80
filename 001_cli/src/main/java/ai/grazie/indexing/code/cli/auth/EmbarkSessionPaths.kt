package ai.grazie.indexing.code.cli.auth

import ai.grazie.indexing.code.cli.config.EmbarkCliEnvironment
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.exists
import org.slf4j.Logger
import org.slf4j.LoggerFactory

object EmbarkSessionPaths {
    /** Returns the token file path for the given environment, migrating legacy files if needed. */
    fun tokenFile(embarkDir: Path, env: EmbarkCliEnvironment): Path {
        // Migration runs before any env-specific path is handed out, so callers never miss data
        // still stored in legacy files.
        migrateLegacyToProd(embarkDir)
        return embarkDir.resolve("token-${env.id}.json")
    }

    /** Returns the auth file path for the given environment, migrating legacy files if needed. */
    fun authFile(embarkDir: Path, env: EmbarkCliEnvironment): Path {
        migrateLegacyToProd(embarkDir)
        return embarkDir.resolve("auth-${env.id}.json")
    }

    /** Returns the licenses file path for the given environment, migrating legacy files if needed. */
    fun licensesFile(embarkDir: Path, env: EmbarkCliEnvironment): Path {
        migrateLegacyToProd(embarkDir)
        return embarkDir.resolve("licenses-${env.id}.json")
    }

    /** Returns the Grazie token cache file for the given environment. */
    fun grazieTokenCacheFile(embarkDir: Path, env: EmbarkCliEnvironment): Path {
        // Cache files take no part in legacy migration, since they only exist in the suffixed
        // form.
        return embarkDir.resolve("grazie-token-${env.id}.json")
    }

    /** Returns the daemon token cache file for the given environment. */
    fun daemonTokenCacheFile(embarkDir: Path, env: EmbarkCliEnvironment): Path {
        return embarkDir.resolve("daemon-token-${env.id}.json")
    }

    /** Returns all environment-specific session files that exist in [embarkDir]. */
    fun allSessionFiles(embarkDir: Path): List<Path> {
        val files = mutableListOf<Path>()
        for (env in EmbarkCliEnvironment.entries) {
            // tokenFile is called here so migration also runs; the following paths are then
            // resolved directly.
            val token = tokenFile(embarkDir, env).takeIf { it.exists() }
            val auth = embarkDir.resolve("auth-${env.id}.json").takeIf { it.exists() }
            val licenses = embarkDir.resolve("licenses-${env.id}.json").takeIf { it.exists() }
            val grazieToken = grazieTokenCacheFile(embarkDir, env).takeIf { it.exists() }
            val daemonToken = daemonTokenCacheFile(embarkDir, env).takeIf { it.exists() }
            files.addAll(listOfNotNull(token, auth, licenses, grazieToken, daemonToken))
        }
        return files
    }

    /**
     * The flag is process-wide, so only the first embarkDir passed in is migrated, even if later
     * calls use another directory.
     */
    private var migrated = false

    /**
     * One-time migration of pre-environment session files. If legacy `auth.json` or
     * `licenses.json` exist without environment suffix, they are treated as `prod` data.
     * Legacy files are removed after migration.
     */
    @Synchronized
    private fun migrateLegacyToProd(embarkDir: Path) {
        if (migrated) return
        // The flag is set before the file work, so a failed copy or delete is not retried in this
        // process.
        migrated = true
        val legacyAuth = embarkDir.resolve("auth.json")
        val legacyLicenses = embarkDir.resolve("licenses.json")
        val prodId = EmbarkCliEnvironment.PROD.id

        if (legacyAuth.exists()) {
            val prodAuth = embarkDir.resolve("auth-$prodId.json")
            // Existing prod data wins: the legacy file is discarded without overwriting it.
            if (!prodAuth.exists()) {
                sessionPathsLogger.info("Migrating legacy auth.json to auth-$prodId.json")
                Files.copy(legacyAuth, prodAuth)
            }
            Files.deleteIfExists(legacyAuth)
        }

        if (legacyLicenses.exists()) {
            val prodLicenses = embarkDir.resolve("licenses-$prodId.json")
            if (!prodLicenses.exists()) {
                sessionPathsLogger.info("Migrating legacy licenses.json to licenses-$prodId.json")
                Files.copy(legacyLicenses, prodLicenses)
            }
            Files.deleteIfExists(legacyLicenses)
        }
    }
}

/**
 * Logger of [EmbarkSessionPaths], named after it.
 */
internal val sessionPathsLogger: Logger = LoggerFactory.getLogger("EmbarkSessionPaths")
