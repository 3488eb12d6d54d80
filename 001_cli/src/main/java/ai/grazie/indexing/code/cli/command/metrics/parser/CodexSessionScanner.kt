/*
 * Reads one Codex rollout JSONL file line by line and folds its events into a single
 * SessionSummary, or returns null when the file can't be read, has no timestamped lines or spans
 * under 100 ms. Every timestamped line widens the session window, session_meta fills id, cwd and
 * branch once, and cumulative token_count totals are turned into increments that are charged to
 * the phase of the most recent tool call. Tool calls wait in a map keyed by call id until their
 * output event arrives. The output event supplies the duration, error, phase, exploring, Embark
 * and file-path statistics. A call's phase comes from classifyCodexCall, fed by shell-command
 * extraction, Embark invocation parsing and bash exploration checks.
 */
package ai.grazie.indexing.code.cli.command.metrics.parser

import ai.grazie.indexing.code.cli.command.metrics.model.AgentKind
import ai.grazie.indexing.code.cli.command.metrics.model.EmbarkUsage
import ai.grazie.indexing.trajectory.Phase
import ai.grazie.indexing.trajectory.BashCommandClassifier
import ai.grazie.indexing.trajectory.EmbarkInvocation
import ai.grazie.indexing.trajectory.PhaseClassifier
import ai.grazie.indexing.trajectory.isEmbarkMcpTool
import ai.grazie.indexing.code.cli.command.metrics.model.SessionSummary
import ai.grazie.indexing.code.cli.command.metrics.model.TokenUsage
import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant
import kotlin.io.path.name
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * Lightweight Codex CLI JSONL session scanner.
 *
 * Parses Codex rollout JSONL files into [SessionSummary] records.
 *
 * Codex rollout format summary:
 *   - type=session_meta  — session metadata; payload has id, cwd, git.branch
 *   - type=event_msg     — token_count events; payload.info.total_token_usage is cumulative
 *   - type=response_item — the primary event stream:
 *       payload.type=message, role=user                 → user prompt (skip environment_context)
 *       payload.type=custom_tool_call (apply_patch, …)  → CUSTOM tool call with raw-string input
 *       payload.type=custom_tool_call_output            → CUSTOM tool result
 *       payload.type=function_call                      → standard function tool call
 *       payload.type=function_call_output               → standard function tool result
 */
object CodexSessionScanner {

    /**
     * Used for the outer event lines only. The nested arguments and output strings are parsed
     * later with the default Json instance instead.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    // ── shell tool names ───────────────────────────────────────────────────────

    private val SHELL_TOOLS = setOf(
        "shell", "local_shell_call", "shell_command", "exec_command", "write_stdin"
    )

    /**
     * Decides three things: whether extractShellCommand looks for a command, whether a call falls
     * to Phase.Running, and whether exploring time is keyed as "bash: <command>".
     */
    private fun isShellTool(name: String) = name in SHELL_TOOLS

    /** Classify a Codex tool call into a [Phase]. */
    private fun classifyCodexCall(
        name: String,
        isEmbarkMcp: Boolean,
        isEmbarkBash: Boolean,
        isExploreBash: Boolean,
    ): Phase = when {
        // Order matters. The Embark and exploration flags are checked before the shell-tool test,
        // so an exec_command that runs an Embark subcommand or an exploration command counts as
        // Exploring rather than Running.
        isEmbarkMcp -> Phase.Exploring
        isEmbarkBash -> Phase.Exploring
        isExploreBash -> Phase.Exploring
        isShellTool(name) -> Phase.Running
        name == "update_plan" -> Phase.Thinking
        name == "apply_patch" -> Phase.Editing
        // Prefix match, so every tool name beginning with list_mcp_resource is treated as
        // exploration.
        name.startsWith("list_mcp_resource") -> Phase.Exploring
        name == "view_image" -> Phase.Exploring
        name == "code_search" -> Phase.Exploring
        else -> PhaseClassifier.classify(name)
    }

    // ── accumulator ────────────────────────────────────────────────────────────

    private data class PendingCodexCall(
        val name: String,
        val startTs: Long,
        val embarkSubs: List<String>?,
        val bashExec: String?,
        val filePaths: Set<String>,
        val phase: Phase,
    )

    /**
     * Single pass over the file. Call events register a PendingCodexCall. The matching output
     * event then records duration, errors and per-phase, per-tool and Embark totals. Any exception
     * during reading discards all partial results and yields null.
     */
    fun scan(jsonlPath: Path): SessionSummary? {
        val toolCounts = HashMap<String, Int>()
        val toolDurations = HashMap<String, Long>()
        val toolErrors = HashMap<String, Int>()
        val phaseDurations = HashMap<Phase, Long>()
        val phaseToolCalls = HashMap<Phase, Int>()
        val phaseTokens = HashMap<Phase, TokenUsage>()
        val exploringDurationsByTool = HashMap<String, Long>()
        val exploringCallsByTool = HashMap<String, Int>()
        val embarkMcpCounts = HashMap<String, Int>()
        val embarkMcpDurations = HashMap<String, Long>()
        val embarkCliCounts = HashMap<String, Int>()
        val embarkCliDurations = HashMap<String, Long>()
        /**
         * Keyed by call_id. A repeated call id overwrites the earlier entry. A call that never
         * gets an output stays here and contributes to counts but not to durations, phase calls or
         * touched files.
         */
        val pending = HashMap<String, PendingCodexCall>()
        /**
         * A set, so a file edited by several calls is counted once in the summary.
         */
        val filePathsTouched = HashSet<String>()

        /**
         * Each of these is filled from the first session_meta that carries it. Later values never
         * replace it.
         */
        var sessionId: String? = null
        var cwd: String? = null
        var gitBranch: String? = null

        /**
         * Kept as minimum and maximum rather than first and last line, so out-of-order lines still
         * give the right window.
         */
        var firstTs: Long? = null
        var lastTs: Long? = null
        var userPrompt: String? = null
        var userTurns = 0
        var totalToolCalls = 0
        var errorCount = 0

        // Token snapshots (total_token_usage is cumulative; keep last seen)
        var lastTokenCount = TokenUsage()
        /**
         * Baseline for computing per-event token increments. lastToolPhase is the phase that
         * receives the next increment; it starts as Thinking.
         */
        var prevTokenCount = TokenUsage()
        var lastToolPhase = Phase.Thinking

        try {
            // useLines closes the reader when the block ends, including when it exits through an
            // exception caught below.
            Files.newBufferedReader(jsonlPath, Charsets.UTF_8).useLines { lines ->
                for (line in lines) {
                    val trimmed = line.trim()
                    if (trimmed.isEmpty()) continue
                    // A line that isn't a JSON object is skipped instead of aborting the scan.
                    val ev = try {
                        json.parseToJsonElement(trimmed).jsonObject
                    } catch (e: Exception) {
                        continue
                    }
                    // Lines lacking a timestamp that parseTs accepts are ignored entirely,
                    // including session_meta and tool events.
                    val ts = ev["timestamp"]?.jsonPrimitive?.contentOrNull?.let { parseTs(it) } ?: continue
                    if (firstTs == null || ts < firstTs!!) firstTs = ts
                    if (lastTs == null || ts > lastTs!!) lastTs = ts

                    when (ev["type"]?.jsonPrimitive?.contentOrNull) {
                        "session_meta" -> {
                            val payload = ev["payload"] as? JsonObject ?: continue
                            if (sessionId == null) sessionId = payload["id"]?.jsonPrimitive?.contentOrNull
                            if (cwd == null) cwd = payload["cwd"]?.jsonPrimitive?.contentOrNull
                            val git = payload["git"] as? JsonObject
                            if (gitBranch == null) gitBranch = git?.get("branch")?.jsonPrimitive?.contentOrNull
                        }

                        "event_msg" -> {
                            val payload = ev["payload"] as? JsonObject ?: continue
                            // Only token_count events carry totals; other event_msg types are
                            // skipped.
                            if (payload["type"]?.jsonPrimitive?.contentOrNull == "token_count") {
                                val info = payload["info"] as? JsonObject ?: continue
                                val totals = info["total_token_usage"] as? JsonObject ?: continue
                                // total_token_usage is cumulative. Missing fields count as 0, and
                                // the third TokenUsage field is always zero for Codex.
                                val current = TokenUsage(
                                    totals["input_tokens"]?.jsonPrimitive?.longOrNull ?: 0L,
                                    totals["output_tokens"]?.jsonPrimitive?.longOrNull ?: 0L,
                                    0L,
                                    totals["cached_input_tokens"]?.jsonPrimitive?.longOrNull ?: 0L,
                                )
                                // Increment since the previous snapshot. Example: previous input
                                // 1000 and output 200, current 1500 and 260, gives a delta of 500
                                // and 60. A counter that goes backwards yields 0 rather than a
                                // negative value.
                                val delta = TokenUsage(
                                    (current.input - prevTokenCount.input).coerceAtLeast(0),
                                    (current.output - prevTokenCount.output).coerceAtLeast(0),
                                    0L,
                                    (current.cacheRead - prevTokenCount.cacheRead).coerceAtLeast(0),
                                )
                                if (delta.totalBilled > 0) {
                                    // Summed with TokenUsage's plus onto the phase of the latest
                                    // tool call seen before this snapshot.
                                    phaseTokens.merge(lastToolPhase, delta) { a, b -> a + b }
                                }
                                prevTokenCount = current
                                lastTokenCount = current
                                // Tokens reported after this point, with no new tool call in
                                // between, are charged to Thinking.
                                lastToolPhase = Phase.Thinking
                            }
                        }

                        "response_item" -> {
                            val payload = ev["payload"] as? JsonObject ?: continue
                            when (payload["type"]?.jsonPrimitive?.contentOrNull) {
                                // ── apply_patch / custom tool ─────────────────────
                                "custom_tool_call" -> {
                                    // Calls without a name or call id are dropped before any
                                    // counting.
                                    val name = payload["name"]?.jsonPrimitive?.contentOrNull ?: continue
                                    val callId = payload["call_id"]?.jsonPrimitive?.contentOrNull ?: continue
                                    val rawInput = payload["input"]?.jsonPrimitive?.contentOrNull  // plain string, not JSON
                                    toolCounts.merge(name, 1) { a, b -> a + b }
                                    totalToolCalls++
                                    val isEmbarkMcp = isEmbarkMcpTool(name)
                                    if (isEmbarkMcp) embarkMcpCounts.merge(name, 1) { a, b -> a + b }
                                    // For custom calls, paths are only found when the tool is
                                    // apply_patch. With args null, other custom tools yield an
                                    // empty set.
                                    val paths = extractFilePaths(name, null, rawInput)
                                    // Custom calls carry no shell command, so both bash flags are
                                    // false.
                                    val phase = classifyCodexCall(name, isEmbarkMcp, false, false)
                                    lastToolPhase = phase
                                    // startTs is this event's timestamp. The duration is measured
                                    // against the matching output's timestamp.
                                    pending[callId] = PendingCodexCall(name, ts, null, null, paths, phase)
                                }

                                "custom_tool_call_output" -> {
                                    val callId = payload["call_id"]?.jsonPrimitive?.contentOrNull ?: continue
                                    // Custom tool outputs are always recorded as successes.
                                    val isError = false   // custom outputs have no exit_code
                                    // Removing the entry means each call is timed once. A second
                                    // output with the same id finds nothing and is skipped.
                                    val call = pending.remove(callId) ?: continue
                                    // Clamped so an output stamped earlier than its call adds 0 ms
                                    // instead of a negative duration.
                                    val dur = (ts - call.startTs).coerceAtLeast(0L)
                                    val isEmbarkMcp = isEmbarkMcpTool(call.name)
                                    toolDurations.merge(call.name, dur) { a, b -> a + b }
                                    phaseDurations.merge(call.phase, dur) { a, b -> a + b }
                                    phaseToolCalls.merge(call.phase, 1) { a, b -> a + b }
                                    if (isError) {
                                        toolErrors.merge(call.name, 1) { a, b -> a + b }
                                        errorCount++
                                    }
                                    if (call.phase == Phase.Exploring) {
                                        // For shell calls, exploring time is grouped by the first
                                        // command that BashCommandClassifier.firstCommand reports.
                                        // Custom calls store a null bashExec, so they always fall
                                        // back to the tool name.
                                        val key = if (isShellTool(call.name) && call.bashExec != null)
                                            "bash: ${call.bashExec}" else call.name
                                        exploringDurationsByTool.merge(key, dur) { a, b -> a + b }
                                        exploringCallsByTool.merge(key, 1) { a, b -> a + b }
                                    }
                                    if (isEmbarkMcp) embarkMcpDurations.merge(call.name, dur) { a, b -> a + b }
                                    // Null for custom calls. For function calls, each Embark
                                    // subcommand gets the whole call duration added.
                                    call.embarkSubs?.forEach { sub ->
                                        embarkCliDurations.merge(sub, dur) { a, b -> a + b }
                                    }
                                    // Paths count only once the call has an output.
                                    filePathsTouched.addAll(call.filePaths)
                                }

                                // ── standard function tool ────────────────────────
                                "function_call" -> {
                                    val name = payload["name"]?.jsonPrimitive?.contentOrNull ?: continue
                                    val callId = payload["call_id"]?.jsonPrimitive?.contentOrNull ?: continue
                                    // arguments is itself a JSON-encoded string. A malformed
                                    // value, or one that isn't an object, leaves args null.
                                    val argsStr = payload["arguments"]?.jsonPrimitive?.contentOrNull
                                    val args = argsStr?.let {
                                        runCatching { Json.parseToJsonElement(it) as? JsonObject }.getOrNull()
                                    }
                                    toolCounts.merge(name, 1) { a, b -> a + b }
                                    totalToolCalls++
                                    val isEmbarkMcp = isEmbarkMcpTool(name)
                                    if (isEmbarkMcp) embarkMcpCounts.merge(name, 1) { a, b -> a + b }
                                    // Only shell tools yield a command. An array form such as
                                    // ["bash","-lc","ls"] becomes "bash -lc ls".
                                    val bashCmd = args?.let { extractShellCommand(name, it) }
                                    // Every Embark invocation found in the command is counted by
                                    // subcommand when the call starts, before its output is seen.
                                    val embarkSubs = bashCmd
                                        ?.let { EmbarkInvocation.parse(it).map { m -> m.subcommand } }
                                        ?.also { subs -> subs.forEach { sub -> embarkCliCounts.merge(sub, 1) { a, b -> a + b } } }
                                    // A command counts as bash exploration only when it contains
                                    // no Embark subcommand, so Embark usage is never
                                    // double-classified.
                                    val bashExplore = bashCmd != null && embarkSubs.isNullOrEmpty() &&
                                            BashCommandClassifier.isExploration(bashCmd)
                                    val bashExec = bashCmd?.let { BashCommandClassifier.firstCommand(it) }
                                    val paths = extractFilePaths(name, args, null)
                                    // A non-empty Embark subcommand list sets the isEmbarkBash
                                    // flag.
                                    val phase = classifyCodexCall(name, isEmbarkMcp, !embarkSubs.isNullOrEmpty(), bashExplore)
                                    lastToolPhase = phase
                                    // An empty subcommand list is stored as null, so the output
                                    // handler skips the Embark CLI durations.
                                    pending[callId] = PendingCodexCall(
                                        name, ts, if (embarkSubs.isNullOrEmpty()) null else embarkSubs, bashExec, paths, phase
                                    )
                                }

                                "function_call_output" -> {
                                    val callId = payload["call_id"]?.jsonPrimitive?.contentOrNull ?: continue
                                    // Extract metadata.exit_code from the inner JSON output string
                                    val outputStr = payload["output"]?.jsonPrimitive?.contentOrNull
                                    // The output is a JSON string. The call is an error only when
                                    // metadata.exit_code is an integer other than 0. Example:
                                    // exit_code 2 gives true, while 0, a missing code or non-JSON
                                    // output gives false.
                                    val isError = outputStr?.let { str ->
                                        runCatching {
                                            val parsed = Json.parseToJsonElement(str).jsonObject
                                            val meta = parsed["metadata"] as? JsonObject
                                            val code = meta?.get("exit_code")?.jsonPrimitive?.intOrNull
                                            code != null && code != 0
                                        }.getOrDefault(false)
                                    } ?: false
                                    // The error flag is computed before the lookup. If the output
                                    // has no pending call, nothing from it is recorded.
                                    val call = pending.remove(callId) ?: continue
                                    val dur = (ts - call.startTs).coerceAtLeast(0L)
                                    val isEmbarkMcp = isEmbarkMcpTool(call.name)
                                    toolDurations.merge(call.name, dur) { a, b -> a + b }
                                    phaseDurations.merge(call.phase, dur) { a, b -> a + b }
                                    phaseToolCalls.merge(call.phase, 1) { a, b -> a + b }
                                    if (isError) {
                                        toolErrors.merge(call.name, 1) { a, b -> a + b }
                                        errorCount++
                                    }
                                    // Same exploring grouping as the custom-output branch. Here
                                    // bashExec can be set, so shell exploration is keyed as "bash:
                                    // <command>".
                                    if (call.phase == Phase.Exploring) {
                                        val key = if (isShellTool(call.name) && call.bashExec != null)
                                            "bash: ${call.bashExec}" else call.name
                                        exploringDurationsByTool.merge(key, dur) { a, b -> a + b }
                                        exploringCallsByTool.merge(key, 1) { a, b -> a + b }
                                    }
                                    if (isEmbarkMcp) embarkMcpDurations.merge(call.name, dur) { a, b -> a + b }
                                    call.embarkSubs?.forEach { sub ->
                                        embarkCliDurations.merge(sub, dur) { a, b -> a + b }
                                    }
                                    // Paths from the arguments' file keys, at most one per
                                    // function call.
                                    filePathsTouched.addAll(call.filePaths)
                                }

                                "message" -> {
                                    // Assistant and other roles are skipped.
                                    if (payload["role"]?.jsonPrimitive?.contentOrNull != "user") continue
                                    val content = payload["content"] as? JsonArray ?: continue
                                    for (block in content) {
                                        val obj = block as? JsonObject ?: continue
                                        // Each non-environment input_text block counts as one user
                                        // turn. A message with two such blocks adds 2.
                                        if (obj["type"]?.jsonPrimitive?.contentOrNull == "input_text") {
                                            val text = obj["text"]?.jsonPrimitive?.contentOrNull ?: continue
                                            // Skip environment_context injections
                                            if (text.startsWith("<environment_context>")) continue
                                            // Only the first user text is kept as the prompt, cut
                                            // to its first 200 characters.
                                            userTurns++
                                            if (userPrompt == null) userPrompt = text.take(200)
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Any reading or processing exception discards everything gathered so far.
            return null
        }

        /**
         * A file with no timestamped line yields no summary.
         */
        val ts0 = firstTs ?: return null
        val ts1 = lastTs ?: return null
        val duration = ts1 - ts0
        /**
         * Sessions spanning under 100 ms, such as a single timestamped line with duration 0, are
         * rejected.
         */
        if (duration < 100) return null

        /**
         * Fallback id is the file name without its .jsonl suffix, for example run-a.jsonl gives
         * run-a.
         */
        val id = sessionId ?: jsonlPath.name.removeSuffix(".jsonl")
        /**
         * project falls back to a fixed placeholder, while the cwd field itself may stay null.
         */
        val project = cwd ?: "(unknown)"

        /**
         * Positional arguments. The 0L slot, the empty map and AgentKind.CODEX are fixed for
         * Codex. The Boolean is true when any Embark MCP or CLI call was counted, since every
         * counted entry is at least 1.
         */
        return SessionSummary(
            id,
            jsonlPath.toString(),
            project,
            cwd,
            gitBranch,
            ts0,
            ts1,
            duration,
            userTurns,
            userPrompt,
            totalToolCalls,
            toolCounts,
            toolDurations,
            toolErrors,
            phaseDurations,
            phaseToolCalls,
            exploringDurationsByTool,
            exploringCallsByTool,
            phaseTokens,
            0L,
            lastTokenCount,
            errorCount,
            EmbarkUsage(
                embarkMcpCounts,
                embarkMcpDurations,
                embarkCliCounts,
                embarkCliDurations,
            ),
            filePathsTouched.size,
            embarkMcpCounts.values.sum() > 0 || embarkCliCounts.values.sum() > 0,
            emptyMap(),
            AgentKind.CODEX,
        )
    }

    /**
     * Dispatches a response_item payload the same way as the matching branch in scan, but hands
     * results to callbacks instead of updating pending calls itself. For a call it bumps
     * toolCounts, invokes totalToolCallsRef once and passes parsed args or the raw input to
     * onToolStart. For an output it passes the call id and the exit_code rule's error flag to
     * onToolEnd. For a user message it passes each non-environment input_text to onUserPrompt. A
     * missing payload, name or call id ends the handling with return.
     */
    private inline fun handleResponseItem(
        ev: JsonObject,
        ts: Long,
        pending: HashMap<String, PendingCodexCall>,
        toolCounts: HashMap<String, Int>,
        totalToolCallsRef: () -> Unit,
        onUserPrompt: (String) -> Unit,
        onToolStart: (callId: String, name: String, args: JsonObject?, rawInput: String?) -> Unit,
        onToolEnd: (callId: String, isError: Boolean) -> Unit,
    ) {
        val payload = ev["payload"] as? JsonObject ?: return
        when (payload["type"]?.jsonPrimitive?.contentOrNull) {
            "custom_tool_call" -> {
                val name = payload["name"]?.jsonPrimitive?.contentOrNull ?: return
                val callId = payload["call_id"]?.jsonPrimitive?.contentOrNull ?: return
                val rawInput = payload["input"]?.jsonPrimitive?.contentOrNull
                toolCounts.merge(name, 1) { a, b -> a + b }
                totalToolCallsRef()
                // Custom calls pass null args and the raw input string.
                onToolStart(callId, name, null, rawInput)
            }

            "custom_tool_call_output" -> {
                val callId = payload["call_id"]?.jsonPrimitive?.contentOrNull ?: return
                onToolEnd(callId, false)   // custom outputs have no exit_code
            }

            "function_call" -> {
                val name = payload["name"]?.jsonPrimitive?.contentOrNull ?: return
                val callId = payload["call_id"]?.jsonPrimitive?.contentOrNull ?: return
                val argsStr = payload["arguments"]?.jsonPrimitive?.contentOrNull
                val args = argsStr?.let { runCatching { Json.parseToJsonElement(it) as? JsonObject }.getOrNull() }
                toolCounts.merge(name, 1) { a, b -> a + b }
                totalToolCallsRef()
                // Function calls pass the parsed argument object (null if unparseable) and no raw
                // input.
                onToolStart(callId, name, args, null)
            }

            "function_call_output" -> {
                val callId = payload["call_id"]?.jsonPrimitive?.contentOrNull ?: return
                val outputStr = payload["output"]?.jsonPrimitive?.contentOrNull
                val isError = outputStr?.let { str ->
                    runCatching {
                        val parsed = Json.parseToJsonElement(str).jsonObject
                        val meta = parsed["metadata"] as? JsonObject
                        val code = meta?.get("exit_code")?.jsonPrimitive?.intOrNull
                        code != null && code != 0
                    }.getOrDefault(false)
                } ?: false
                // The error flag follows the same exit_code rule as scan.
                onToolEnd(callId, isError)
            }

            "message" -> {
                if (payload["role"]?.jsonPrimitive?.contentOrNull != "user") return
                val content = payload["content"] as? JsonArray ?: return
                for (block in content) {
                    val obj = block as? JsonObject ?: continue
                    if (obj["type"]?.jsonPrimitive?.contentOrNull == "input_text") {
                        val t = obj["text"]?.jsonPrimitive?.contentOrNull ?: continue
                        // Unlike scan, the full text is passed on without truncation, and the
                        // counting of turns is left to the callback.
                        if (!t.startsWith("<environment_context>")) onUserPrompt(t)
                    }
                }
            }
        }
    }

    // ── helpers ────────────────────────────────────────────────────────────────

    private fun extractShellCommand(name: String, args: JsonObject): String? {
        // Only shell tools are searched. The command key wins over cmd. In an array, null and
        // non-primitive elements become empty strings. A non-string primitive yields null.
        if (!isShellTool(name)) return null
        return when (val cmd = args["command"] ?: args["cmd"]) {
            is JsonArray -> cmd.joinToString(" ") { (it as? JsonPrimitive)?.contentOrNull ?: "" }
            is JsonPrimitive -> if (cmd.isString) cmd.content else null
            else -> null
        }
    }

    /** Matches lines like `*** Update File: some/path.kt` inside apply_patch input. */
    private val APPLY_PATCH_FILE_HEADER =
        Regex("""\*\*\* (?:Update|Add|Delete) File: (.+)""")

    /**
     * apply_patch input is scanned for every file header. Example: a patch with "*** Update File:
     * a.kt" and "*** Add File: b.kt" gives {a.kt, b.kt}. Function calls return only the first
     * non-blank value among the listed keys, checked in that order, so at most one path.
     */
    private fun extractFilePaths(name: String, args: JsonObject?, rawInput: String?): Set<String> {
        // apply_patch has a raw-string input; parse file paths from the patch headers
        if (name == "apply_patch" && rawInput != null) {
            val paths = HashSet<String>()
            for (m in APPLY_PATCH_FILE_HEADER.findAll(rawInput)) {
                // The capture runs to the end of the header line because . doesn't cross newlines.
                // Trimming removes a trailing carriage return or spaces.
                val p = m.groupValues[1].trim()
                if (p.isNotEmpty()) paths.add(p)
            }
            return paths
        }
        if (args == null) return emptySet()
        val keys = listOf("file_path", "path", "filename", "file")
        for (key in keys) {
            val v = args[key]?.jsonPrimitive?.contentOrNull
            if (!v.isNullOrBlank()) return setOf(v)
        }
        return emptySet()
    }

    /**
     * Text that Instant.parse rejects yields null, which makes scan skip that line.
     */
    private fun parseTs(s: String): Long? {
        return try {
            Instant.parse(s).toEpochMilli()
        } catch (e: Exception) {
            null
        }
    }
}
