/*
 * Answers one coding-agent hook call by reading a JSON payload from stdin and, when the event
 * qualifies, printing a single JSON reminder on stdout. Control runs from run(), which parses the
 * event argument and payload, filters tool-use events through shouldEmit, and rate-limits them
 * through claimReminderSlot. It then picks the message text in loadMessage and shapes it per agent
 * in buildOutput. Every early exit prints nothing. Rate-limit state is shared between calls
 * through per-session timestamp files under the app folder's hooks directory.
 */
package ai.grazie.indexing.code.cli.command

import ai.grazie.indexing.code.cli.EmbarkPaths
import ai.grazie.indexing.code.cli.LogConfiguration
import ai.grazie.indexing.code.cli.command.install.AgentType
import ai.grazie.indexing.code.cli.command.install.SkillContent
import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.parameters.arguments.argument
import com.github.ajalt.clikt.parameters.options.default
import com.github.ajalt.clikt.parameters.options.option
import com.github.ajalt.clikt.parameters.types.choice
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Hidden subcommand used by Claude Code and Codex hook configurations. It is invoked with a
 * single positional argument that names the hook event and reads the hook payload (JSON) on stdin.
 *
 * Output follows the JSON contract expected by each CLI:
 *  - Codex `PreToolUse`: a top-level `systemMessage`.
 *  - Everything else: a `hookSpecificOutput` envelope with `additionalContext`.
 */
class HookCommand : CliktCommand(
    name = "hook",
    help = "Internal hook handler for Claude Code / Codex (called by settings — not for direct use).",
    hidden = true,
) {
    /**
     * Matched exactly against the strings in Event.fromArg; any other value makes run() log a
     * warning and exit without output.
     */
    private val event: String by argument(
        name = "event",
        help = "Hook event: pre-tool-use | user-prompt-submit",
    )

    /**
     * Choice keys are the enum names matched case-insensitively, so "--agent codex" and "--agent
     * CODEX" both give CODEX.
     */
    private val agent: Agent by option(
        "--agent",
        help = "Calling agent (controls output schema). Defaults to claude.",
    )
        .choice(Agent.values().associateBy { it.name }, ignoreCase = true)
        .default(Agent.CLAUDE)

    /**
     * eventName is echoed as hookEventName in the output, messageKey selects an override in
     * SkillContent, and default is used when no non-blank override exists.
     */
    enum class Event(
        val eventName: String,
        val messageKey: String,
        val default: String,
    ) {
        PRE_TOOL_USE(
            eventName = "PreToolUse",
            messageKey = "pre-tool-use",
            default = DEFAULT_PRE_TOOL_USE_MESSAGE,
        ),
        USER_PROMPT_SUBMIT(
            eventName = "UserPromptSubmit",
            messageKey = "user-prompt-submit",
            default = DEFAULT_USER_PROMPT_SUBMIT_MESSAGE,
        );

        companion object {
            /**
             * Case-sensitive, and the strings equal each entry's messageKey; "PreToolUse" itself
             * returns null.
             */
            fun fromArg(arg: String): Event? = when (arg) {
                "pre-tool-use" -> PRE_TOOL_USE
                "user-prompt-submit" -> USER_PROMPT_SUBMIT
                else -> null
            }
        }
    }

    enum class Agent { CLAUDE, CODEX }

    override fun run() {
        LogConfiguration.ensureFileLogging()

        val parsedEvent = Event.fromArg(event)
        if (parsedEvent == null) {
            logger.warn("Unknown hook event: {}", event)
            return
        }

        // Missing, blank, unreadable or non-object input all end the run silently.
        val payload = readStdinJson() ?: return

        // Filtering comes before claiming a slot, so tool calls that would get no reminder never
        // use up the per-session quota.
        if (!shouldEmit(parsedEvent, payload)) return

        if (parsedEvent == Event.PRE_TOOL_USE) {
            // A missing or non-string session_id becomes an empty id, which claimReminderSlot maps
            // to one shared reminders.log.
            val sessionId = payload["session_id"]?.jsonPrimitive?.contentOrNull ?: ""
            if (!claimReminderSlot(sessionId)) return
        }

        val message = loadMessage(parsedEvent, agent)
        val output = buildOutput(agent, parsedEvent, message)
        // Exactly one line of compact JSON is written, and only on this path.
        println(Json.encodeToString(JsonObject.serializer(), output))
    }

    private fun buildOutput(agent: Agent, event: Event, message: String): JsonObject =
        buildJsonObject {
            if (agent == Agent.CODEX && event == Event.PRE_TOOL_USE) {
                put("systemMessage", message)
            } else {
                putJsonObject("hookSpecificOutput") {
                    put("hookEventName", event.eventName)
                    put("additionalContext", message)
                }
            }
        }

    private fun readStdinJson(): JsonObject? {
        val text = try {
            // Reads stdin to its end, so the call blocks until the agent closes the stream.
            System.`in`.bufferedReader(Charsets.UTF_8).use { it.readText() }
        } catch (e: Exception) {
            logger.debug("Failed to read stdin: {}", e.message)
            null
        } ?: return null
        if (text.isBlank()) return null
        return try {
            // A valid non-object payload such as [1,2] makes jsonObject throw, which is caught
            // here and treated like bad input.
            Json.parseToJsonElement(text).jsonObject
        } catch (e: Exception) {
            logger.debug("Failed to parse hook payload: {}", e.message)
            null
        }
    }

    private fun shouldEmit(event: Event, payload: JsonObject): Boolean {
        // Only PreToolUse is filtered; UserPromptSubmit always emits and is never rate-limited.
        if (event != Event.PRE_TOOL_USE) return true
        val toolName = payload["tool_name"]?.jsonPrimitive?.contentOrNull
        return when (toolName) {
            "Bash" -> {
                val command = payload["tool_input"]
                    ?.jsonObject
                    ?.get("command")
                    ?.jsonPrimitive
                    ?.contentOrNull
                    .orEmpty()
                // A Bash call with no command string is checked as an empty string, which the
                // pattern does not match, so it is skipped.
                BASH_PATTERN.containsMatchIn(command)
            }
            "Grep" -> true
            "Find" -> true
            "rg" -> true
            else -> {
                logger.debug("PreToolUse skipped — unmatched tool: {}", toolName)
                false
            }
        }
    }

    /**
     * Gates the reminder to fire at most [MAX_REMINDERS_PER_WINDOW] times within a rolling
     * [REMINDER_WINDOW_SECONDS] window. Returns `true` if a slot was claimed (caller should emit)
     * and `false` if the cap is reached. The log is keyed per session id.
     */
    private fun claimReminderSlot(sessionId: String): Boolean {
        // Strips path separators and other characters, so "ab/c d" becomes "abcd" and the file
        // name cannot leave the state directory.
        val safeId = sessionId.filter { it.isLetterOrDigit() || it == '.' || it == '_' || it == '-' }
        val fileName = if (safeId.isNotEmpty()) "reminders-$safeId.log" else "reminders.log"
        val log = stateDir().resolve(fileName)
        val now = System.currentTimeMillis() / 1000
        val cutoff = now - REMINDER_WINDOW_SECONDS
        // With now = 10000, cutoff = 9400, so a stored 9300 is dropped and 9400 is kept.
        val recent = readTimestamps(log).filter { it >= cutoff }
        if (recent.size >= MAX_REMINDERS_PER_WINDOW) {
            // Writing back the pruned list keeps the file from growing with expired entries even
            // when nothing is emitted.
            writeTimestamps(log, recent)
            return false
        }
        // The new timestamp is stored before the caller prints, so a failure later in run() still
        // counts as a reminder.
        writeTimestamps(log, recent + now)
        return true
    }

    private fun stateDir(): Path {
        val dir = EmbarkPaths.resolveAppFolder().resolve("hooks")
        try {
            dir.createDirectories()
        } catch (e: Exception) {
            // A failure here is only logged; the read then sees no file and the write fails
            // quietly, so claimReminderSlot returns true on every call.
            logger.debug("Failed to create state dir {}: {}", dir, e.message)
        }
        return dir
    }

    private fun readTimestamps(file: Path): List<Long> {
        if (!file.exists()) return emptyList()
        return try {
            // Blank and non-numeric lines are skipped, and any read error resets the window to
            // empty, which allows a reminder.
            file.readText().lineSequence().mapNotNull { it.trim().takeIf { line -> line.isNotEmpty() }?.toLongOrNull() }.toList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    private fun writeTimestamps(file: Path, timestamps: List<Long>) {
        try {
            // Replaces the whole file with one epoch-second value per line.
            file.writeText(timestamps.joinToString(separator = "\n", postfix = "\n"))
        } catch (e: Exception) {
            logger.debug("Failed to write timestamp log {}: {}", file, e.message)
        }
    }

    private fun loadMessage(event: Event, agent: Agent): String {
        val agentType = when (agent) {
            Agent.CLAUDE -> AgentType.CLAUDE
            Agent.CODEX -> AgentType.CODEX
        }
        val override = try {
            // Any exception from the lookup falls back to the built-in default, the same as a
            // missing override.
            SkillContent.loadHookMessageOrNull(event.messageKey, agentType = agentType)
        } catch (e: Exception) {
            logger.debug("Failed to load hook message override: {}", e.message)
            null
        }
        // A blank override counts as absent; a non-blank one is trimmed before use.
        return override?.takeIf { it.isNotBlank() }?.trim() ?: event.default
    }
}

internal val logger: Logger = LoggerFactory.getLogger(HookCommand::class.java)

/**
 * With the 600-second window below, a session gets at most five tool-use reminders in any ten
 * minutes.
 */
internal const val MAX_REMINDERS_PER_WINDOW = 5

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
