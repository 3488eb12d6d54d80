// Stand-in for the outside library ai.grazie.code.indexing.advsearch.snippets (search-hit snippets), written from this tree's callers.
package ai.grazie.code.indexing.advsearch.snippets

import ai.grazie.code.indexing.model.SourcePosition
import ai.grazie.code.indexing.vcs.localChanges.GitLocalFilesDocumentProvider
import java.nio.file.Path

/** Cuts the text of search hits out of the files of the repository at [repositoryRoot]. */
class DocumentProviderSnippetProvider(
    private val repositoryRoot: Path,
    private val documentProvider: GitLocalFilesDocumentProvider,
) {
    /** The text at [position] and the 1-based line it starts on. */
    data class Snippet(val text: String, val startLine: Int)

    /** The snippet at [position] in the file as it is at [revision], or null when the file is unavailable. */
    suspend fun snippet(position: SourcePosition, revision: String?): Snippet? {
        val document = documentProvider.document(repositoryRoot.resolve(position.relativePath), position.relativePath, revision) ?: return null
        val start = position.startOffset.coerceIn(0, document.text.length)
        return Snippet(document.text.substring(start, position.endOffset.coerceIn(start, document.text.length)), document.lineNumber(start))
    }
}
