/*
 * Five phases under which PhaseStats records time and tool calls.
 */
package ai.grazie.indexing.code.cli.command.metrics.model

enum class Phase {
    Exploring,
    Editing,
    Running,
    Thinking,
    Other
}
