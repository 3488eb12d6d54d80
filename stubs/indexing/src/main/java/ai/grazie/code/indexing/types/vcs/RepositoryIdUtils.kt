// Stand-in for the outside library ai.grazie.code.indexing.types.vcs (repository ids), written from this tree's callers.
package ai.grazie.code.indexing.types.vcs

object RepositoryIdUtils {
    private val scheme = Regex("^[A-Za-z][A-Za-z0-9+.-]*://")
    private val scpLike = Regex("^(?:[^@/]+@)?([^:/]+):(.+)$")

    /**
     * The id an index is keyed by: `host/path` of the remote [url], the same for every spelling of it (https, ssh,
     * scp-style `git@host:owner/repo`, with or without credentials, port, `.git` suffix or trailing slash).
     * The host is lower-cased; a URL that names no host (a local path) keeps its path.
     */
    fun getRepositoryIdByUrl(url: String): String {
        val trimmed = url.trim()
        val (host, path) = when {
            scheme.containsMatchIn(trimmed) -> trimmed.replaceFirst(scheme, "").let {
                it.substringBefore('/').substringAfterLast('@').substringBefore(':') to it.substringAfter('/', "")
            }
            else -> scpLike.matchEntire(trimmed)?.let { it.groupValues[1] to it.groupValues[2] } ?: ("" to trimmed)
        }
        val cleanPath = path.split('/').filter { it.isNotEmpty() }.joinToString("/").removeSuffix(".git")
        return if (host.isEmpty()) cleanPath else "${host.lowercase()}/$cleanPath"
    }
}
