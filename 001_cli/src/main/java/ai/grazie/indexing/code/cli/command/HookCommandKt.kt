@file:JvmName("HookCommandKt")

package ai.grazie.indexing.code.cli.command

import kotlin.text.Regex
import org.slf4j.Logger
import org.slf4j.LoggerFactory

internal val logger: Logger = LoggerFactory.getLogger(HookCommand::class.java)

/**
 * At most this many reminders are emitted per session within one window.
 */
internal const val MAX_REMINDERS_PER_WINDOW = 5

/**
 * Ten minutes, in seconds. It is compared against epoch-second stamps.
 */
internal const val REMINDER_WINDOW_SECONDS = 10L * 60L

/**
 * Match `rg`, `grep`, or `find` when invoked as a command (start-of-segment, after a pipe/semicolon/etc).
 */
internal val BASH_PATTERN = Regex("""(?:^|[\s|;&(])(?:grep|rg|find)\b""")

internal const val DEFAULT_PRE_TOOL_USE_MESSAGE =
    "Tip: prefer `embark code_search` (or the `code_search` MCP tool) over grep/rg/find " +
        "when you're looking for code by intent rather than exact tokens. Embark uses " +
        "semantic search and often surfaces the right file in one call."

internal const val DEFAULT_USER_PROMPT_SUBMIT_MESSAGE =
    "Tip: when you need to locate code in this repo, try `embark code_search` (or the " +
        "`code_search` MCP tool) before grep/rg/find. Semantic search tends to surface " +
        "the right files in fewer turns."
