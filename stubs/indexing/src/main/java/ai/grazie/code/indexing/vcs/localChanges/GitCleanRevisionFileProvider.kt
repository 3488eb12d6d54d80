// Stand-in for the outside library ai.grazie.code.indexing.vcs.localChanges (files at a git revision), written from this tree's callers.
package ai.grazie.code.indexing.vcs.localChanges

import ai.grazie.code.indexing.ce.impl.EmbDocument
import ai.grazie.code.indexing.ce.impl.EmbDocumentProviderImpl
import ai.grazie.code.indexing.ce.impl.EmbFileSystemProviderImpl
import ai.grazie.code.indexing.ce.impl.EmbGitProvidersImpl
import java.nio.file.Path

/** Reads files of the git repository at [repositoryRoot] as they are at a commit. */
class GitCleanRevisionFileProvider(
    private val repositoryRoot: Path,
    private val fileSystemProvider: EmbFileSystemProviderImpl,
    private val documentProvider: EmbDocumentProviderImpl,
) {
    private val git = EmbGitProvidersImpl()

    /** The file at [relativePath] as committed in [revision] (`git show`), or null when git has no such file. */
    suspend fun document(relativePath: String, revision: String): EmbDocument? =
        if (!fileSystemProvider.isDirectory(repositoryRoot)) null
        else git.run(repositoryRoot, "show", "$revision:$relativePath")?.let(documentProvider::document)

    /** The paths whose working-tree state differs from [revision], or null when git cannot tell. */
    suspend fun changedFiles(revision: String): Set<String>? =
        if (!fileSystemProvider.isDirectory(repositoryRoot)) null
        else git.run(repositoryRoot, "diff", "--name-only", "--no-renames", "-z", revision, "--")
            ?.decodeToString()?.split('\u0000')?.filter { it.isNotEmpty() }?.toSet()
}
