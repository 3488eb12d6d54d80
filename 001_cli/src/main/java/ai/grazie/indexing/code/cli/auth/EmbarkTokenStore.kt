package ai.grazie.indexing.code.cli.auth

import ai.grazie.indexing.code.cli.config.EmbarkCliConfig
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermission
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlinx.serialization.json.Json

/**
 * Persistent storage for token configurations.
 *
 * Reads and writes [EmbarkCliConfig.TokenConfiguration] to a token file,
 * restricting it to owner read/write where POSIX permissions are supported.
 */
object EmbarkTokenStore {
    /**
     * Reads the stored token from disk.
     *
     * Returns `null` if the file does not exist or cannot be parsed.
     *
     * @param tokenFile Path to the token file
     */
    fun read(tokenFile: Path): EmbarkCliConfig.TokenConfiguration? {
        // A missing file means no stored token, which is not an error.
        if (!Files.exists(tokenFile)) return null

        return try {
            val data = json.decodeFromString<StoredTokenData>(tokenFile.readText())
            data.token
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Saves a token to disk with POSIX permissions `600` where supported.
     *
     * @param embarkDir Path to the directory containing the token file
     * @param tokenFile Path to the token file
     * @param token The token configuration to persist
     */
    fun save(embarkDir: Path, tokenFile: Path, token: EmbarkCliConfig.TokenConfiguration) {
        Files.createDirectories(embarkDir)

        // The file is written before its permissions are narrowed, so a newly created file briefly
        // has the default permissions.
        tokenFile.writeText(
            json.encodeToString(StoredTokenData.serializer(), StoredTokenData(token)),
        )
        setPosixPermissions(tokenFile)
    }

    /**
     * Deletes the token file from disk.
     *
     * @param tokenFile Path to the token file
     */
    fun delete(tokenFile: Path) {
        Files.deleteIfExists(tokenFile)
    }

    /**
     * JSON instance that ignores unknown keys.
     */
    private val json = Json {
        // Ignoring unknown keys lets this code read token files that carry fields it does not
        // know.
        ignoreUnknownKeys = true
    }

    private fun setPosixPermissions(path: Path) {
        try {
            Files.setPosixFilePermissions(
                path,
                setOf(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE),
            )
        } catch (_: UnsupportedOperationException) {
            // File systems without POSIX permissions are left as they are
        }
    }
}
