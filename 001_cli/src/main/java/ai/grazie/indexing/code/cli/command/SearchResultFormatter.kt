package ai.grazie.indexing.code.cli.command

import ai.grazie.code.indexing.model.search.SearchResultWithContent
import ai.grazie.indexing.code.cli.command.client.truncateContent

/**
 * Formats search results for different renderer modes.
 */
object SearchResultFormatter {
    /**
     * Format results based on renderer mode.
     *
     * @param results List of search results with content
     * @param renderer The renderer mode to use
     * @param repo The repository for multi-repo display
     * @param showRepo Whether to show repo prefix (for multi-repo results)
     * @param snippetMaxLength Max snippet length for CODE_SNIPPET renderer
     * @param topKRequested The number of results requested by the user (for HYBRID capping)
     */
    fun formatResults(
        results: List<SearchResultWithContent>,
        renderer: RendererMode,
        repo: DiscoveredRepository? = null,
        showRepo: Boolean = false,
        snippetMaxLength: Int = CODE_SNIPPET_DEFAULT_MAX_LENGTH,
        topKRequested: Int,
    ): String {
        // HYBRID caps only the snippet count at 10; e.g. topK 50 gives 10 snippets, with the rest
        // filled by filenames up to 50.
        val maxFullResults = if (renderer == RendererMode.HYBRID) {
            minOf(HYBRID_MAX_FULL_RESULTS_CAP, topKRequested)
        } else {
            topKRequested
        }

        // HYBRID mode: code snippets for the strongest results, filenames only for the rest
        if (renderer == RendererMode.HYBRID) {
            // Repo prefix uses the name, or the remote URL when the name is null, and is empty
            // unless showRepo is set and a repo is given.
            val repoPrefix = if (showRepo && repo != null) "${repo.name ?: repo.remoteUrl}: " else ""

            // Get top maxFullResults results above the snippet threshold
            val snippetResults = results
                .filter { it.score > HYBRID_SNIPPET_THRESHOLD }
                .take(maxFullResults)

            // Get file paths that have snippets
            val snippetPaths = snippetResults.map { it.result.sourcePosition.relativePath }.toSet()

            // Get remaining results with lower threshold, excluding files already shown
            val filenameOnlyResults = results
                .filter { it.score > HYBRID_FILENAME_THRESHOLD }
                .filter { it.result.sourcePosition.relativePath !in snippetPaths }
                .distinctBy { it.result.sourcePosition.relativePath }

            // Combine and number all results
            val formatted = mutableListOf<String>()
            // Numbering continues across snippet and filename sections so positions run 1..n
            // without gaps.
            var position = 1

            // Add snippet results
            for (searchResult in snippetResults) {
                formatted.add(formatHybrid(position++, searchResult, repoPrefix))
            }

            // Add filename-only results if we haven't reached topKRequested
            val remainingSlots = topKRequested - formatted.size
            // Filename rows are drawn from results above 0.3 whose file has no snippet, one row
            // per file, and fill only the slots left under topKRequested.
            for (searchResult in filenameOnlyResults.take(remainingSlots)) {
                formatted.add(formatFilenameOnly(position++, searchResult, repoPrefix))
            }

            return formatted.joinToString("\n\n")
        }

        // Non-hybrid modes render every result in input order; topKRequested does not limit them
        // here.
        val formatted = results.mapIndexed { index, searchResult ->
            val position = index + 1
            when (renderer) {
                RendererMode.FILENAMES -> formatFilenameOnly(position, searchResult)
                RendererMode.CODE_SNIPPET -> formatCodeSnippet(position, searchResult, repo, showRepo, snippetMaxLength)
                // Kept only so the when stays exhaustive; HYBRID already returned above.
                RendererMode.HYBRID -> error("unreachable") // Handled above
            }
        }

        return formatted.joinToString("\n\n")
    }

    private fun formatFilenameOnly(position: Int, searchResult: SearchResultWithContent, repoPrefix: String = ""): String {
        val result = searchResult.result
        return "$position. ${repoPrefix}File: ${result.sourcePosition.relativePath}"
    }

    private fun formatCodeSnippet(
        position: Int,
        searchResult: SearchResultWithContent,
        repo: DiscoveredRepository?,
        showRepo: Boolean,
        maxLength: Int,
    ): String {
        val result = searchResult.result
        val pos = result.sourcePosition
        // Snippet mode uses a "repo=..., " prefix, unlike the "name: " prefix used in hybrid mode.
        val repoPrefix = if (showRepo && repo != null) "repo=${repo.name ?: repo.remoteUrl}, " else ""

        val baseInfo = "$position. ${repoPrefix}File: ${pos.relativePath} ${pos.startOffset}:${pos.endOffset}"

        val content = searchResult.content
        // Blank or null content yields only the header line, so no empty code fence is printed.
        return if (content.isNullOrBlank()) {
            baseInfo
        } else {
            val truncatedContent = truncateContent(content, maxLength)
            // Continuation lines get three spaces so the snippet stays aligned under the fence.
            val indentedContent = truncatedContent.replace("\n", "\n   ")
            "$baseInfo\n   ```\n   $indentedContent\n   ```"
        }
    }

    private fun formatHybrid(
        position: Int,
        searchResult: SearchResultWithContent,
        repoPrefix: String = "",
    ): String {
        val result = searchResult.result
        val sb = StringBuilder()
        sb.appendLine("$position. ${repoPrefix}File: ${result.sourcePosition.relativePath}")

        val content = searchResult.content
        // Unlike snippet mode, blank but non-null content still prints the Content header.
        if (content != null) {
            sb.appendLine("  Content:")
            val truncated = truncateContent(content, HYBRID_CONTENT_MAX_LENGTH)
            val lines = truncated.lines()
            lines.forEachIndexed { i, line ->
                val lineNum = (searchResult.contentStartLine ?: 1) + i
                sb.append("    ${lineNum.toString().padStart(4)}| $line")
                // No newline after the last line avoids a trailing blank line; trimEnd removes any
                // that remain.
                if (i < lines.lastIndex) sb.appendLine()
            }
        }

        return sb.toString().trimEnd()
    }
}

// Content truncation limits for code snippet rendering.
private const val CODE_SNIPPET_DEFAULT_MAX_LENGTH = 500

// Hybrid mode-specific settings
private const val HYBRID_CONTENT_MAX_LENGTH = 750
/**
 * Scores must be strictly above 0.7 to get a snippet; exactly 0.7 only qualifies for a filename
 * row.
 */
private const val HYBRID_SNIPPET_THRESHOLD = 0.7
private const val HYBRID_FILENAME_THRESHOLD = 0.3

/**
 * Maximum number of results to show full content for in HYBRID mode.
 * Results beyond this cap use filename-only rendering.
 */
private const val HYBRID_MAX_FULL_RESULTS_CAP = 10
