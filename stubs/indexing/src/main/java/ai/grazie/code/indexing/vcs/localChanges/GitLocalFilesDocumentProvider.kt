// Stand-in for the outside library ai.grazie.code.indexing.vcs.localChanges (working-tree documents), written from this tree's callers.
package ai.grazie.code.indexing.vcs.localChanges

import ai.grazie.code.indexing.ce.impl.EmbDocument
import ai.grazie.code.indexing.ce.impl.EmbDocumentProviderImpl
import java.nio.file.Path

/**
 * A file as it is at a revision: the working-tree file when git finds it unchanged since that revision,
 * else the committed content from [cleanRevisionProvider], so offsets taken at that revision slice the same text.
 */
class GitLocalFilesDocumentProvider(
    private val documentProvider: EmbDocumentProviderImpl,
    private val cleanRevisionProvider: GitCleanRevisionFileProvider,
) {
    private val changedFiles = mutableMapOf<String, Set<String>?>()

    /** The document of [relativePath] (working file [file]) at [revision] (null: the working file); null when unavailable. */
    suspend fun document(file: Path, relativePath: String, revision: String?): EmbDocument? {
        if (revision == null) return documentProvider.document(file)
        val changed = changedFiles.getOrPut(revision) { cleanRevisionProvider.changedFiles(revision) }
        if (changed != null && relativePath !in changed) documentProvider.document(file)?.let { return it }
        return cleanRevisionProvider.document(relativePath, revision)
    }
}
