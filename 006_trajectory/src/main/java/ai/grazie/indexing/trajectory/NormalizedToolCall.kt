/*
 * Holds one tool call's details as a flat record; only toolName has no default, and every other
 * field defaults to null, false or an empty list.
 */
package ai.grazie.indexing.trajectory

data class NormalizedToolCall(
    val toolName: String?,
    val shellCommandBody: String? = null,
    val isEmbark: Boolean = false,
    val isApplyPatch: Boolean = false,
    val agentSubtype: String? = null,
    val skillName: String? = null,
    val ranBySubagentType: String? = null,
    val durationMs: Long? = null,
    val isError: Boolean = false,
    val filePaths: List<String> = emptyList(),
    val linesChanged: Long? = null
)
