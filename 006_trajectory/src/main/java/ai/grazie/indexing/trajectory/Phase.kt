package ai.grazie.indexing.trajectory

import kotlinx.serialization.Serializable

/**
 * Stable activity phase for a trajectory run.
 *
 * Serialized with the enum-value names as `Phase.name` strings on the wire.
 */
@Serializable
enum class Phase {
    /** Reading, searching, listing — codebase exploration / knowledge gathering. */
    Exploring,

    /** Writing or modifying files (edit, write, apply_patch, NotebookEdit). */
    Editing,

    /** Shell / execution, except shell commands classified as exploration. */
    Running,

    /** Reasoning without a tool call (also planning sub-agents). */
    Thinking,

    /** Anything that didn't map cleanly — default fallback. */
    Other,
    /**
     * The semicolon ends the entry list so that the companion object can follow. Any new phase
     * goes above it.
     */
    ;

    /**
     * Lookup compares names ignoring case, so "running" and "RUNNING" both resolve. A key not
     * matching any name yields null rather than a fallback to Other.
     */
    companion object {
        /** Case-insensitive lookup by enum name; `null` when nothing matches. */
        fun fromKey(key: String): Phase? =
            entries.firstOrNull { it.name.equals(key, ignoreCase = true) }
    }
}
