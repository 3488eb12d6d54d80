@file:JvmName("SearchClientFactoryKt")

package ai.grazie.indexing.code.cli.command

/**
 * Truncate content to at most [maxLength] characters, cutting at line boundaries.
 */
fun truncateContent(content: String, maxLength: Int): String =
    if (content.length <= maxLength) content
    else content.let { text ->
        val lastNewline = text.lastIndexOf('\n', maxLength)
        // Search goes backward from maxLength. A newline at index 0 or none at all forces a hard
        // cut. For "ab\ncdef" with maxLength 5, the result is "ab...". The ellipsis is added after
        // the cut.
        text.substring(0, if (lastNewline > 0) lastNewline else maxLength)
    } + "..."
