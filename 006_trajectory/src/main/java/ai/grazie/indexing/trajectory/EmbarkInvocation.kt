package ai.grazie.indexing.trajectory

/**
 * Shell-aware endless-mode invocation detector.
 *
 * We intentionally recognize only top-level command positions from a coarse POSIX shell tokenizer.
 * This rejects natural-language mentions such as `"run embark search"` and agent chatter such as
 * `git grep jbcontext search`, while accepting the CLI surface used in hook commands:
 * `ENV=x command ! /opt/embark --verbose search ...`, quoted `jbcontext search`,
 * `... && jbcontext mcp`, `$(embark login)`, `` `embark index` ``, and simple `xargs embark ...`.
 */
object EmbarkInvocation {
  data class Match(val binary: String, val subcommand: String)

  private val BINARIES = setOf("jbcontext", "jbcontext-eap", "embark", "embark-eap")

  /**
   * Recognized embark subcommands.
   */
  private val KNOWN_SUBCOMMANDS = setOf(
    "search", "index", "login", "logout", "status", "stats", "config", "mcp", "setup-agent",
    "remove-agent", "upgrade", "update", "doctor", "hook", "metrics", "find-repositories", "repos", "history",
  )

  private val MCP_TOOLS = setOf("code_search", "find_repositories")

  /**
   * Broad, shell-agnostic prefilter for prompts/tool outputs. It can produce false positives like
   * `"use embark search"`, which is acceptable because [parse] is the real gate.
   */
  private val COMMAND_MENTION = Regex(
    "(?<![A-Za-z0-9_./-])(?:" + BINARIES.joinToString("|") + ")[ \\t]+(?:" +
      (KNOWN_SUBCOMMANDS + MCP_TOOLS).joinToString("|") + ")\\b",
  )

  private val ASSIGNMENT = Regex("[A-Za-z_][A-Za-z0-9_]*=.*")

  fun mentionsCommand(text: String): Boolean = COMMAND_MENTION.containsMatchIn(text)

  fun parse(command: String): List<Match> = parse(command, depth = 0)

  private data class ShellToken(
    val text: String,
    val isOperator: Boolean = false,
    val quote: Char? = null,
  )

  private const val MAX_SHELL_DEPTH = 4

  /**
   * Transparent process prefixes. The generic flag-skipper lets command-specific flags before the
   * subcommand work too, e.g. `ENV=x command -p builtin BIN search` and `time -p BIN search`.
   */
  private val COMMAND_PREFIXES = setOf("!", "command", "builtin", "env", "nohup", "time")
  private val SHELL_BINARIES = setOf("bash", "sh", "zsh", "dash", "ash")
  private val SHELL_OPERATORS = setOf(';', '|', '&', '(', ')', '{', '}')
  /**
   * Operators split the line into stages; each stage is parsed alone and its matches appended in
   * order.
   */
  private fun parse(command: String, depth: Int): List<Match> {
    // Bounds recursion through nested `sh -c`, backquotes and re-joined scripts, so deeply nested
    // input yields no matches rather than unbounded descent.
    if (depth > MAX_SHELL_DEPTH) return emptyList()
    val matches = ArrayList<Match>()
    val stage = ArrayList<ShellToken>()
    fun flushStage() {
      if (stage.isEmpty()) return
      matches += parseStage(stage, depth)
      stage.clear()
    }

    for (token in tokenize(command)) {
      if (token.isOperator) {
        flushStage()
      } else {
        stage += token
      }
    }
    flushStage()
    return matches
  }

  private fun parseStage(stage: List<ShellToken>, depth: Int): List<Match> {
    // A stage that is one whole backquoted word is re-parsed as its own command line one level
    // deeper; backquotes inside a larger word are not.
    if (stage.size == 1 && stage[0].quote == '`') return parse(stage[0].text, depth + 1)

    var executableAt = 0
    // Leading `NAME=value` words are environment assignments, not the executable.
    while (executableAt < stage.size && stage[executableAt].text.isAssignment()) executableAt++
    // Transparent wrappers can carry their own flags and assignments; skip them.
    while (executableAt < stage.size && stage[executableAt].text in COMMAND_PREFIXES) {
      executableAt++
      while (executableAt < stage.size && (stage[executableAt].text.startsWith("-") || stage[executableAt].text.isAssignment())) executableAt++
    }
    if (executableAt >= stage.size) return emptyList()

    // Basename is sufficient for this lint-style detector: absolute and relative paths to the binary
    // are recognized the same way as a bare argv[0].
    val binary = stage[executableAt].text.substringAfterLast('/')
    if (binary in SHELL_BINARIES) {
      // Any single-dash option containing `c` counts as the script flag, e.g. `-lc` or `-ec`;
      // long options such as `--norc` do not.
      val scriptOption = (executableAt + 1 until stage.size).firstOrNull { option ->
        val text = stage[option].text; text.startsWith("-") && !text.startsWith("--") && text.contains('c')
      } ?: return emptyList()
      val scriptToken = scriptOption + 1
      // `bash -c script BIN_SEARCH` passes BIN_SEARCH as $0; POSIX positional parameters start at 1.
      // Never infer the subcommand from either $0 or a stray word before the script.
      if (scriptToken >= stage.size) return emptyList()
      // Only the script word is parsed again; the words after it are $0 and the positional
      // parameters.
      return parse(stage[scriptToken].text, depth + 1)
    }

    if (binary == "xargs") {
      // xargs options are not interpreted; the first later word whose basename is a known binary
      // is taken as the executable.
      executableAt = (executableAt + 1 until stage.size).firstOrNull { index -> stage[index].text.substringAfterLast('/') in BINARIES } ?: return emptyList()
    }

    val embarkBinary = stage[executableAt].text.substringAfterLast('/')
    if (embarkBinary !in BINARIES) return emptyList()

    var subcommandAt = executableAt + 1
    // Flags before the subcommand are skipped without knowing which take values, so `--config x
    // search` reports no match.
    while (subcommandAt < stage.size && stage[subcommandAt].text.startsWith("-")) subcommandAt++
    return stage.getOrNull(subcommandAt)?.text?.let { subcommand -> if (subcommand in KNOWN_SUBCOMMANDS) listOf(Match(embarkBinary, subcommand)) else emptyList() } ?: emptyList()
  }

  private fun tokenize(command: String): List<ShellToken> {
    val tokens = ArrayList<ShellToken>()
    val word = StringBuilder()
    var wholeWordQuote: Char? = null
    var quote: Char? = null
    // The quote marker survives only if one quote spanned the whole word; any unquoted or escaped
    // character clears it, so `x`y`` is not treated as backquoted.
    fun flushWord() { if (word.isNotEmpty()) tokens += ShellToken(word.toString(), quote = wholeWordQuote); word.clear(); wholeWordQuote = null }
    var i = 0
    while (i < command.length) {
      val ch = command[i]
      if (quote != null) {
        when {
          ch == quote -> quote = null
          // Inside single quotes a backslash is literal; elsewhere it takes the next character
          // verbatim.
          ch == '\\' && quote != '\'' && i + 1 < command.length -> word.append(command[++i])
          else -> word.append(ch)
        }
        i++
        continue
      }
      when {
        // Opening a quote only marks the word as wholly quoted when nothing precedes it in the
        // same word.
        ch == '\'' || ch == '"' || ch == '`' -> { wholeWordQuote = if (word.isEmpty()) ch else null; quote = ch }
        ch == '\\' && i + 1 < command.length -> {
          wholeWordQuote = null // e.g. `em\bark search`: argv[0] is command text, not quoted data.
          // A backslash-newline is a line continuation and adds nothing to the word.
          if (command[++i] != '\n') word.append(command[i])
        }
        // A `#` starts a comment only at the start of a word, so `a#b` stays one word.
        ch == '#' && word.isEmpty() -> { while (i < command.length && command[i] != '\n') i++; continue }
        // Treat a command-substitution open `$(` as an operator boundary and consume both characters.
        ch == '$' && i + 1 < command.length && command[i + 1] == '(' -> { flushWord(); tokens += ShellToken("(", isOperator = true); i++ }
        // Doubled `||` and `&&` collapse into one operator token; either way the stage ends, so
        // both sides are parsed independently.
        ch == '\n' || ch in SHELL_OPERATORS -> { flushWord(); if ((ch == '|' || ch == '&') && i + 1 < command.length && command[i + 1] == ch) i++; tokens += ShellToken(ch.toString(), isOperator = true) }
        ch.isWhitespace() -> { flushWord(); }
        else -> { wholeWordQuote = null; word.append(ch) }
      }
      i++
    }
    flushWord()
    return tokens
  }
  private fun String.isAssignment(): Boolean = ASSIGNMENT.matches(this)
}
