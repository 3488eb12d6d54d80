// Stand-in for the outside library ai.grazie.code.indexing.ce.impl (documents), written from this tree's callers.
package ai.grazie.code.indexing.ce.impl

import java.nio.file.Path

/** Makes documents of file contents, read as UTF-8. */
class EmbDocumentProviderImpl {
    fun document(bytes: ByteArray): EmbDocument = EmbDocument(bytes.decodeToString())

    /** The document of the regular file at [path], or null when there is none. */
    fun document(path: Path): EmbDocument? = EmbFileSystemProviderImpl().readBytes(path)?.let(::document)
}

/** A file's text; offsets count its chars. */
class EmbDocument(val text: String) {
    private val lineStarts: IntArray by lazy { (listOf(0) + text.indices.filter { text[it] == '\n' }.map { it + 1 }).toIntArray() }

    /** The 1-based number of the line that holds [offset]. */
    fun lineNumber(offset: Int): Int = lineStarts.binarySearch(offset).let { if (it >= 0) it + 1 else -it - 1 }
}
