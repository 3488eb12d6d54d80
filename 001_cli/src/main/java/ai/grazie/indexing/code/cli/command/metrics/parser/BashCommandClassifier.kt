package ai.grazie.indexing.code.cli.command.metrics.parser

/**
 * Classifier for Bash commands attached to a tool call. Used to label session steps as
 * "exploration" when the agent is using a shell command for read-only inspection
 * (rg, find, ls, cat, git log, …) instead of a structured tool (Read/Grep/Glob).
 */
internal object BashCommandClassifier {

    /** Pure read-only inspection binaries; any binary not listed here is not exploration.
     *  Subshell wrappers like `bash -c '…'` are handled separately via [unwrapShellC]. */
    private val READ_ONLY_BINARIES: Set<String> = setOf(
        // search
        "rg", "ripgrep", "grep", "egrep", "fgrep", "ack", "ag",
        // find / list
        "find", "fd", "fdfind", "locate", "ls", "ll", "tree",
        // read content (read-only file viewers)
        "cat", "head", "tail", "less", "more", "bat", "tac", "nl",
        // diff / count
        "diff", "wc",
        // parsers
        "jq", "yq", "xmllint",
    )

    /** Subcommands of `git` that are pure read-only inspection. */
    private val GIT_READ_ONLY: Set<String> = setOf(
        "log", "show", "diff", "blame", "grep",
        "status", "ls-files", "ls-tree", "branch", "remote",
        "rev-parse", "describe", "tag", "reflog", "shortlog",
        "config", "for-each-ref", "cat-file", "check-ignore",
        "whatchanged",
    )

    /** Subcommands of `gh` that are pure read-only queries. */
    private val GH_READ_ONLY: Set<String> = setOf(
        "view", "list", "browse", "search", "status", "auth",
    )

    /**
     * Matches `bash -c 'inner'`, `sh -lc "inner"` etc., optionally preceded by `VAR=value`
     * assignments. The inner command lands in one of three groups: single-quoted, double-quoted
     * or bare.
     */
    private val SHELL_C_RE = Regex(
        """^\s*(?:[A-Za-z_][A-Za-z0-9_]*=\S+\s+)*(?:bash|sh|zsh|dash|ash)(?:\s+-[a-zA-Z]+)*?\s+-[a-zA-Z]*c[a-zA-Z]*\s+(?:'([^']*)'|"((?:[^"\\]|\\.)*)"|(\S+))""",
    )

    /** Returns the first meaningful command name (with `git <sub>` / `gh <sub>` collapsed). */
    fun firstCommand(bashCommand: String): String? = firstCommand(bashCommand, 0)

    /**
     * Depth caps recursion so nested wrappers like bash -c "sh -c '…'" stop after three unwraps
     * and fall through to plain tokenizing.
     */
    private fun firstCommand(bashCommand: String, depth: Int): String? {
        // Shell-c wrappers are unwrapped at most three levels deep.
        if (depth < 3) {
            // Only the first matching wrapper is unwrapped; anything after the quoted argument is
            // ignored.
            unwrapShellC(bashCommand)?.let { return firstCommand(it, depth + 1) }
        }
        val tokens = topLevelTokens(bashCommand)
        // Returns null for blank input or when only VAR=value assignments are present.
        val first = tokens.firstOrNull()?.takeIf { it.isNotEmpty() } ?: return null
        if (first == "git" || first == "gh") {
            // Flags after git/gh are not collapsed, so "git -C dir log" yields just "git".
            tokens.getOrNull(1)?.takeIf { it.isNotEmpty() && !it.startsWith("-") }?.let { return "$first $it" }
        }
        return first
    }

    /**
     * Returns true when a Bash command string is *exploration* (read-only). Commands that are not
     * recognized as read-only fall to `false`.
     *
     * For shell-c wrapped commands (`bash -c '…'`, `sh -c '…'`), parses out the quoted argument
     * and classifies the inner command instead, up to three levels deep.
     */
    fun isExploration(bashCommand: String): Boolean = isExploration(bashCommand, 0)

    private fun isExploration(bashCommand: String, depth: Int): Boolean {
        if (depth < 3) {
            // A wrapper whose inner command is not read-only returns false here without checking
            // the outer text.
            unwrapShellC(bashCommand)?.let { return isExploration(it, depth + 1) }
        }
        val tokens = topLevelTokens(bashCommand)
        // Only the first top-level token is checked, so pipes or && chains are judged by their
        // first command alone.
        val first = tokens.firstOrNull() ?: return false
        if (first in READ_ONLY_BINARIES) return true
        return when (first) {
            // Flag-prefixed dispatch ("git -X log") is a known limitation; the catch-all else
            // defaults to non-exploration.
            "git" -> tokens.getOrNull(1) in GIT_READ_ONLY
            "gh" -> tokens.getOrNull(1) in GH_READ_ONLY
            else -> false
        }
    }

    private fun unwrapShellC(bashCommand: String): String? {
        val m = SHELL_C_RE.find(bashCommand) ?: return null
        // Exactly one of the three quote-style groups is non-empty on a match; an empty quoted
        // argument yields null.
        return m.groupValues.drop(1).firstOrNull { it.isNotEmpty() }
    }

    private fun topLevelTokens(command: String): List<String> {
        // Splitting on whitespace ignores quoting; leading VAR=value tokens are dropped so
        // "LC_ALL=C grep x" classifies as grep.
        return command.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }.dropWhile { it.matches(Regex("[A-Za-z_][A-Za-z0-9_]*=.*")) }
    }
}
