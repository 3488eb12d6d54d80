/*
 * Names the command a bash line runs. Each public entry point first strips a shell `-c` wrapper,
 * up to three nesting levels deep, and then splits the remaining text on whitespace, skipping
 * leading `VAR=value` assignments. `firstCommand` labels only the first token.
 * `explorationCommand` splits the line on single pipes, labels each stage and ranks the labels
 * against fixed binary sets. A label is either `binary` or `binary sub`, and the `is*Command`
 * predicates split it back apart at its first space.
 */
package ai.grazie.indexing.trajectory

/**
 * Classifies bash commands by the command they actually run. A command like `bash -lc "rg foo src"`
 * nests a second command one level deep: shell launchers are unwrapped, then pipelines are split
 * before a concrete command is picked.
 */
object BashCommandClassifier {
    /**
     * Every search binary is also listed here, so any label that passes `isSearchCommand` through
     * this set also passes `isReadOnlyCommand`.
     */
    private val READ_ONLY_BINARIES = setOf(
        "rg", "ripgrep", "grep", "egrep", "fgrep", "ack", "ag",
        "find", "fd", "fdfind", "locate",
        "ls", "ll", "tree",
        "cat", "head", "tail", "less", "more", "bat", "tac", "nl", "diff", "wc",
        "jq", "yq", "xmllint",
    )

    private val SEARCH_BINARIES = setOf(
        "rg", "ripgrep", "grep", "egrep", "fgrep", "ack", "ag",
        "find", "fd", "fdfind", "locate",
    )

    private val CONTENT_SEARCH_BINARIES = setOf("rg", "ripgrep", "grep", "egrep", "fgrep", "ack", "ag")

    private val GIT_READ_ONLY = setOf(
        "log", "show", "diff", "blame", "grep", "status", "ls-files", "ls-tree",
        "branch", "remote", "rev-parse", "describe", "tag", "reflog", "shortlog",
        "config", "for-each-ref", "cat-file", "check-ignore", "whatchanged",
    )

    // `gh` subcommands counted as read-only.
    private val GH_READ_ONLY = setOf("view", "list", "browse", "search", "status", "auth")
    /**
     * Allows leading assignments, a shell name, optional flags, then any flag containing `c`. The
     * body is taken as single-quoted (group 1), double-quoted with backslash escapes left in place
     * (group 2) or one bare word (group 3). For example, `FOO=1 bash -lc "rg foo src"` yields `rg
     * foo src` in group 2.
     */
    private val SHELL_C_RE =
        Regex("""^\s*(?:[A-Za-z_][A-Za-z0-9_]*=\S+\s+)*(?:bash|sh|zsh|dash|ash)(?:\s+-[a-zA-Z]+)*?\s+-[a-zA-Z]*c[a-zA-Z]*\s+(?:'([^']*)'|"((?:[^"\\]|\\.)*)"|(\S+))""")
    /**
     * These are matched after the leading dashes are stripped, so both `-n` and `--max-args` cause
     * the following token to be skipped as the option's value.
     */
    private val XARGS_OPTIONS_WITH_VALUE = setOf(
        "a", "arg-file", "E", "eof", "I", "replace", "L", "max-lines",
        "n", "max-args", "P", "max-procs", "s", "max-chars",
    )

    /** First command of the line, with its subcommand for `git` and `gh`. */
    fun firstCommand(bashCommand: String): String? = firstCommand(bashCommand, depth = 0)

    private fun firstCommand(bashCommand: String, depth: Int): String? {
        // The depth cap ends recursion on deeply nested wrappers: at depth 3 the wrapper itself is
        // tokenized, which gives a label like `bash`.
        if (depth < 3) {
            unwrapShellC(bashCommand)?.let { return firstCommand(it, depth + 1) }
        }
        val tokens = topLevelTokens(bashCommand)
        val first = tokens.firstOrNull()?.takeIf { it.isNotEmpty() } ?: return null
        if (first == "git" || first == "gh") {
            // A flag in second position, as in `git -C dir log`, leaves the label as just `git`.
            val sub = tokens.getOrNull(1)?.takeIf { it.isNotEmpty() && !it.startsWith("-") }
            if (sub != null) return "$first $sub"
        }
        return first
    }

    /** Command most like an exploration step: content search > search > other read-only command. */
    fun explorationCommand(bashCommand: String): String? = explorationCommand(bashCommand, depth = 0)

    private fun explorationCommand(bashCommand: String, depth: Int): String? {
        if (depth < 3) {
            unwrapShellC(bashCommand)?.let { return explorationCommand(it, depth + 1) }
        }
        // Empty stages yield null labels and are dropped.
        val commands = pipelineStages(bashCommand).mapNotNull { commandLabel(it) }
        // Priority beats position: for `cat x | grep foo` the labels are `cat` and `grep`, and
        // `grep` is returned even though it comes second.
        return commands.firstOrNull { isContentSearchCommand(it) }
            ?: commands.firstOrNull { isSearchCommand(it) }
            ?: commands.firstOrNull { isReadOnlyCommand(it) }
    }

    fun isExploration(bashCommand: String): Boolean = explorationCommand(bashCommand) != null

    /** Body of a `bash -c 'CMD'` / `sh -c "CMD"` wrapper, or null when the command isn't one. */
    private fun unwrapShellC(bashCommand: String): String? {
        val match = SHELL_C_RE.find(bashCommand) ?: return null
        // An empty quoted body such as `bash -c ''` matches no group, so this returns null and the
        // command is handled as unwrapped.
        return match.groupValues.drop(1).firstOrNull { it.isNotEmpty() }
    }

    private fun topLevelTokens(command: String): List<String> =
        command.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }.dropWhile { it.matches(Regex("[A-Za-z_][A-Za-z0-9_]*=.*")) }

    private fun commandLabel(command: String): String? {
        val tokens = topLevelTokens(command)
        val first = tokens.firstOrNull()?.takeIf { it.isNotEmpty() } ?: return null
        if (first == "git" || first == "gh") {
            tokens.getOrNull(1)?.takeIf { it.isNotEmpty() && !it.startsWith("-") }?.let { return "$first $it" }
        }
        if (first == "xargs") {
            xargsCommand(tokens)?.let { return it }
        }
        return first
    }

    private fun isSearchCommand(command: String): Boolean {
        // `limit = 2` keeps everything after the first space as the subcommand, for example `git
        // grep` becomes `git` and `grep`.
        val parts = command.split(" ", limit = 2)
        val first = parts[0]
        return when {
            first in SEARCH_BINARIES -> true
            first == "git" -> parts.getOrNull(1) == "grep"
            first == "gh" -> parts.getOrNull(1) == "search"
            else -> false
        }
    }

    private fun isContentSearchCommand(command: String): Boolean {
        val parts = command.split(" ", limit = 2)
        val first = parts[0]
        return when {
            first in CONTENT_SEARCH_BINARIES -> true
            first == "git" -> parts.getOrNull(1) == "grep"
            else -> false
        }
    }

    private fun isReadOnlyCommand(command: String): Boolean {
        val parts = command.split(" ", limit = 2)
        val first = parts[0]
        return when {
            first in READ_ONLY_BINARIES -> true
            // A bare `git` label has no second part, and null is never in the set, so it counts as
            // not read-only.
            first == "git" -> parts.getOrNull(1) in GIT_READ_ONLY
            first == "gh" -> parts.getOrNull(1) in GH_READ_ONLY
            else -> false
        }
    }

    private fun xargsCommand(tokens: List<String>): String? {
        var index = 1
        while (index < tokens.size) {
            val token = tokens[index]
            // The first non-dash token is treated as the command to run. For `xargs -n 1 rg foo`,
            // `-n` skips `1` and `rg` is returned. Options not in the set are assumed to take no
            // separate value.
            if (!token.startsWith("-")) return token
            if (token.trimStart('-') in XARGS_OPTIONS_WITH_VALUE) index++
            index++
        }
        // If every token is an option, null makes `commandLabel` fall back to `xargs`.
        return null
    }

    private fun pipelineStages(command: String): List<String> {
        val stages = mutableListOf<String>()
        val current = StringBuilder()
        var quote: Char? = null
        var escaped = false
        var index = 0
        while (index < command.length) {
            val ch = command[index]
            // Each backslash and the character after it are copied verbatim, so `\|` does not
            // split a stage.
            if (escaped) {
                current.append(ch)
                escaped = false
                index++
                continue
            }
            if (ch == '\\') {
                current.append(ch)
                escaped = true
                index++
                continue
            }
            // Inside quotes, characters are copied until the same quote character appears again,
            // and the other quote character does not close the quote.
            if (quote != null) {
                current.append(ch)
                if (ch == quote) quote = null
                index++
                continue
            }
            if (ch == '"' || ch == '\'') {
                quote = ch
                current.append(ch)
                index++
                continue
            }
            // `||` is a logical or, not a pipe: both bars stay in the stage.
            if (ch == '|' && command.getOrNull(index + 1) == '|') {
                current.append("||")
                index += 2
                continue
            }
            if (ch == '|' && command.getOrNull(index + 1) != '|') {
                flushStage(current, stages)
                // `|&` also pipes stderr, and the `&` is skipped so that the next stage does not
                // start with it.
                if (command.getOrNull(index + 1) == '&') index++
                index++
                continue
            }
            current.append(ch)
            index++
        }
        flushStage(current, stages)
        // When every stage is blank, as for `|`, the raw command is returned as the single stage.
        return stages.ifEmpty { listOf(command) }
    }

    private fun flushStage(current: StringBuilder, stages: MutableList<String>) {
        // Stages that are empty after trimming are never added.
        current.toString().trim().takeIf { it.isNotEmpty() }?.let { stages += it }
        current.clear()
    }
}
