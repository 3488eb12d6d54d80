// Stand-in for the outside library ai.grazie.code.indexing.ce.impl (file system access), written from this tree's callers.
package ai.grazie.code.indexing.ce.impl

import java.nio.file.Files
import java.nio.file.Path

/** Plain file-system checks and reads. */
class EmbFileSystemProviderImpl {
    fun isDirectory(path: Path): Boolean = Files.isDirectory(path)

    /** The bytes of the regular file at [path], or null when there is none. */
    fun readBytes(path: Path): ByteArray? = if (Files.isRegularFile(path)) Files.readAllBytes(path) else null
}
