/*
 * Enumerates the agents, each with a display name and a flag value.
 */
package ai.grazie.indexing.code.cli.command.metrics.model

/** Which agent produced a conversation session. */
enum class AgentKind(val displayName: String, val cliFlagValue: String) {
    CLAUDE("Claude Code", "claude"),
    CODEX("Codex", "codex"),
    JUNIE("Junie", "junie"),
    ;

    companion object {
        /**
         * Matches case-insensitively, so "CLAUDE" finds CLAUDE; an unknown value gives null.
         */
        fun fromFlag(value: String): AgentKind? = entries.firstOrNull {
            it.cliFlagValue.equals(value, ignoreCase = true)
        }
    }
}
