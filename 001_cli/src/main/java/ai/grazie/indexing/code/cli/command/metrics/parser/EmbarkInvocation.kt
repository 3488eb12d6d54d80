package ai.grazie.indexing.code.cli.command.metrics.parser

import kotlin.text.Regex

/**
 * Recognises embark CLI shell invocations and extracts the known subcommand. Recognises `embark`
 * and `embark-eap` binaries only.
 */
object EmbarkInvocation {

  /**
   * One entry per occurrence; a command chaining several invocations yields several matches, in
   * order.
   */
  data class Match(
    val binary: String,
    val subcommand: String,
  )

  // Matches `embark` or `embark-eap` in a Bash command, skips leading `-f` / `--flag` tokens and
  // captures the next word as the candidate subcommand; only known subcommands are kept by `parse`.
  // The binary must be preceded by the start, whitespace or a shell delimiter and followed by
  // whitespace, the end or a delimiter, so `/usr/local/embark search`, `~/bin/embark search`, and
  // `embark/search` are all dropped.
  private val PATTERN = Regex(
    """(?:^|[\s|;&(`'"])(embark|embark-eap)(?=\s|$|[;|&)`'"])(?:\s+(?:--?[\w-]+\s+)*([a-zA-Z][\w-]*))?""",
  )

  /**
   * Lookup set for `parse`; a subcommand missing here is silently discarded, so new CLI commands
   * must be added.
   */
  private val KNOWN_SUBCOMMANDS = setOf(
    "search", "index", "login", "logout", "status", "stats", "config",
    "mcp", "setup-agent", "remove-agent", "upgrade", "doctor",
    "hook", "metrics", "find-repositories", "repos", "history",
  )

  fun parse(command: String): List<Match> =
    PATTERN.findAll(command).mapNotNull { m ->
      val sub = m.groupValues[2]
      /**
       * An empty group 2 (binary with no following word) is never in the set, so bare invocations
       * and flag-only ones are dropped.
       */
      if (sub !in KNOWN_SUBCOMMANDS) null else Match(m.groupValues[1], sub)
    }.toList()
}
