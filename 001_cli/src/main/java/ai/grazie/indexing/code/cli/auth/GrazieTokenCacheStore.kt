/*
 * Persists a GrazieTokenCache as pretty-printed JSON in one file. write creates missing parent
 * directories, overwrites the file, then narrows it to owner read/write where POSIX permissions
 * are supported. read returns null when the file is absent or cannot be decoded, and delete
 * removes the file if present.
 */
package ai.grazie.indexing.code.cli.auth

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermission
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlinx.serialization.json.Json
import org.slf4j.LoggerFactory

/**
 * File-based storage for [GrazieTokenCache].
 *
 * Restricts the cache file to owner read/write on POSIX.
 * Corrupt files are logged and treated as absent.
 */
object GrazieTokenCacheStore {
    private val logger = LoggerFactory.getLogger(GrazieTokenCacheStore::class.java)
    /**
     * Unknown keys are ignored, so a file with extra fields still decodes. A missing required
     * field still fails, and read then returns null.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        prettyPrint = true
    }

    /**
     * Any read or decode failure is logged only at debug level and yields null, so a corrupt cache
     * behaves like no cache.
     */
    fun read(cacheFile: Path): GrazieTokenCache? {
        if (!Files.exists(cacheFile)) return null
        return try {
            json.decodeFromString<GrazieTokenCache>(cacheFile.readText())
        } catch (e: Exception) {
            logger.debug("Failed to parse Grazie token cache from {}: {}", cacheFile, e.message)
            null
        }
    }

    fun write(cacheFile: Path, cache: GrazieTokenCache) {
        // A path with no parent, such as a bare file name, skips directory creation.
        cacheFile.parent?.let { Files.createDirectories(it) }
        cacheFile.writeText(json.encodeToString(GrazieTokenCache.serializer(), cache))
        try {
            Files.setPosixFilePermissions(
                cacheFile,
                setOf(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE),
            )
        } catch (_: UnsupportedOperationException) {
            // Non-POSIX filesystem (e.g. Windows) — best effort.
        }
    }

    fun delete(cacheFile: Path) {
        Files.deleteIfExists(cacheFile)
    }
}
