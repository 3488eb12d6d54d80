/*
 * Reads one session transcript in JSON Lines form and folds it into a single SessionSummary: tool
 * call counts, durations and errors, time and tokens per Phase, an exploration breakdown, and
 * Embark MCP, CLI and hook usage. scan keeps all mutable state as locals. The inline helpers
 * handleUser and handleAssistant decode the record shapes and report back through lambdas, which
 * is how they update scan's variables. Tool timing pairs each tool_use with the later tool_result
 * that has the same id. Maps keyed by toolUseId carry Bash and Agent details from the use to the
 * result and are cleared when the result arrives. Thinking windows open at a thinking block and
 * close at the next text, tool_use or user record.
 */
package ai.grazie.indexing.code.cli.command.metrics.parser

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
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlin.io.path.name

/**
 * Holds no per-session state, since every accumulator is local to scan, so separate scans share
 * only the immutable parser configuration.
 */
object SessionScanner {
    /**
     * isLenient lets slightly malformed lines parse. A line that still fails is skipped rather
     * than ending the scan.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    // Tools whose `input.file_path` is the file affected by the call
    private val FILE_PATH_TOOLS = setOf("Read", "Edit", "Write", "MultiEdit", "NotebookEdit")

    // Clamp individual tool call durations: gaps > 5 min are user thinking, not tool execution
    private const val MAX_TOOL_SPAN_MS = 5 * 60 * 1000L

    /**
     * Embark CLI binaries. A Bash call with matched embark subcommands counts
     * as an Embark CLI call when its first command is one of these.
     */
    private val EMBARK_BINARIES = setOf("embark", "embark-eap")

    /**
     * Returns null when the file cannot be read, has no timestamped record, or spans under 100 ms.
     * Otherwise it returns every accumulator below, packed positionally into SessionSummary.
     */
    fun scan(jsonlPath: Path): SessionSummary? {
        // These three maps are keyed by tool name. Durations include failed calls, while the phase
        // maps below do not.
        val toolCounts = HashMap<String, Int>()
        val toolDurations = HashMap<String, Long>()
        val toolErrors = HashMap<String, Int>()
        val phaseDurations = HashMap<Phase, Long>()
        val phaseToolCalls = HashMap<Phase, Int>()
        val phaseTokens = HashMap<Phase, TokenUsage>()
        // Keyed by exploration bucket such as "bash: grep" or "Agent: Explore", or by the plain
        // tool name when no finer key exists.
        val exploringDurationsByTool = HashMap<String, Long>()
        val exploringCallsByTool = HashMap<String, Int>()
        // toolUseId -> (toolName, startMs)
        val toolStarts = HashMap<String, Pair<String, Long>>()
        // MCP maps are keyed by tool name. CLI maps are keyed by matched subcommand, so one Bash
        // call can touch several CLI entries.
        val embarkMcpCounts = HashMap<String, Int>()
        val embarkMcpDurations = HashMap<String, Long>()
        val embarkCliCounts = HashMap<String, Int>()
        val embarkCliDurations = HashMap<String, Long>()
        // toolUseId -> embark subcommands matched in a Bash command
        val pendingBashEmbark = HashMap<String, List<String>>()
        // toolUseIds of Bash calls classified as exploration
        val bashExploreIds = HashSet<String>()
        // toolUseId -> exec name (first binary) for any Bash call, used for
        // per-tool exploration buckets
        val bashExecNames = HashMap<String, String>()
        // toolUseId -> Agent.input.subagent_type for agent calls
        val agentSubagentTypes = HashMap<String, String>()

        // Only the first record carrying a given message.id is billed. If that first record has no
        // usage object, later records with the same id are never billed.
        val seenMessageIds = HashSet<String>()
        // Only the count of distinct paths is reported, so repeated edits of one file count once.
        val filePathsTouched = HashSet<String>()
        var tokens = TokenUsage()
        val embarkHookEvents = HashMap<String, Int>()

        // Min and max over all timestamps, not first and last in file order, so out-of-order
        // records still give the true span.
        var firstTs: Long? = null
        var lastTs: Long? = null
        var userPrompt: String? = null
        var userTurns = 0
        var totalToolCalls = 0
        var errorCount = 0
        var gitBranch: String? = null
        var cwd: String? = null
        // Start of the open thinking window, or null when none is open; each flush adds the
        // clamped gap and resets it.
        var thinkingStart: Long? = null
        var thinkingDurationMs: Long = 0

        try {
            // use closes the reader even when the catch below turns an I/O failure into a null
            // result.
            Files.newBufferedReader(jsonlPath, Charsets.UTF_8).use { reader ->
                reader.lineSequence().forEach { rawLine ->
                    val line = rawLine.trim()
                    // Blank lines, lines that are not JSON, and JSON that is not an object
                    // (jsonObject throws) are all skipped silently.
                    if (line.isEmpty()) return@forEach

                    val ev = try {
                        json.parseToJsonElement(line).jsonObject
                    } catch (_: Exception) { return@forEach }

                    // A record without a parseable timestamp is dropped completely, so it
                    // contributes no branch, cwd, hook or tool data either.
                    val tsStr = ev["timestamp"]?.jsonPrimitive?.contentOrNull ?: return@forEach
                    val ts = parseTimestamp(tsStr) ?: return@forEach

                    // With records at 12:00:05, 12:00:01 and 12:00:09, firstTs ends as 12:00:01
                    // and lastTs as 12:00:09.
                    if (firstTs == null || ts < firstTs!!) firstTs = ts
                    if (lastTs == null || ts > lastTs!!) lastTs = ts

                    // The first non-blank value wins, and later records never overwrite it.
                    if (gitBranch == null) {
                        gitBranch = ev["gitBranch"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() }
                    }
                    if (cwd == null) {
                        cwd = ev["cwd"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() }
                    }

                    val type = ev["type"]?.jsonPrimitive?.contentOrNull
                    // isMeta is used only to decide whether a user string counts as a prompt.
                    val isMeta = ev["isMeta"]?.jsonPrimitive?.booleanOrNull == true

                    // Hook events arrive either as `progress` records (in `data`)
                    // or as `attachment` records. Count those whose command or
                    // content mentions embark.
                    val hookSource: JsonObject? = when (type) {
                        "progress" -> ev["data"] as? JsonObject
                        "attachment" -> ev["attachment"] as? JsonObject
                        else -> null
                    }
                    // Hook counting runs for every record before the type dispatch and is
                    // independent of it.
                    if (hookSource != null) {
                        val hookEvent = hookSource["hookEvent"]?.jsonPrimitive?.contentOrNull
                        if (hookEvent != null) {
                            val cmd = hookSource["command"]?.jsonPrimitive?.contentOrNull ?: ""
                            val content = hookContentText(hookSource["content"])
                            // The match is a case-sensitive substring test on either field, so
                            // "Embark" alone would not count.
                            if (cmd.contains("embark") || content.contains("embark")) {
                                embarkHookEvents.merge(hookEvent, 1, Int::plus)
                            }
                        }
                    }

                    // Record types other than user and assistant contribute only timestamps,
                    // branch, cwd and hooks. The user path clamps each thinking gap to
                    // 0..MAX_TOOL_SPAN_MS and keeps the first prompt truncated to 200 characters.
                    // On a tool result it removes the start and the pending Embark entry before
                    // the null check, so an unmatched result still clears them. A call used at
                    // 10:00:00 and answered at 10:07:00 records 300000 ms, not 420000.
                    when (type) {
                        "user" -> handleUser(
                            ev, ts, isMeta, thinkingStart,
                            onThinkingFlush = {
                                thinkingDurationMs += it.coerceIn(0L, MAX_TOOL_SPAN_MS)
                                thinkingStart = null
                            },
                            onUserPrompt = { p -> userTurns++; if (userPrompt == null) userPrompt = p.take(200) },
                            onToolResult = { toolUseId, isError ->
                                val started = toolStarts.remove(toolUseId)
                                val pendingSubs = pendingBashEmbark.remove(toolUseId)
                                if (started == null) return@handleUser
                                val (name, startTs) = started
                                // Clamp the span between tool_use and tool_result
                                // to MAX_TOOL_SPAN_MS.
                                val dur = (ts - startTs).coerceIn(0L, MAX_TOOL_SPAN_MS)
                                val firstCmd = bashExecNames[toolUseId]
                                val isEmbarkBashPrimary = pendingSubs != null && firstCmd in EMBARK_BINARIES
                                val isEmbark = isEmbarkMcpTool(name) || isEmbarkBashPrimary
                                val isExploreBash = bashExploreIds.remove(toolUseId)

                                // Phase classification: Embark calls and exploring Bash
                                // calls are Exploring, Agent uses subagent_type,
                                // everything else uses the name map.
                                val phase = when {
                                    // Embark wins first. A Bash command with parsed subcommands
                                    // whose first binary is not in EMBARK_BINARIES is not Embark
                                    // here, and it was never put in bashExploreIds (else-if at use
                                    // time), so it falls through to
                                    // PhaseClassifier.classify("Bash").
                                    isEmbark -> Phase.Exploring
                                    isExploreBash -> Phase.Exploring
                                    // A missing or blank subagent_type reaches classifyAgent as
                                    // null.
                                    name == "Agent" -> PhaseClassifier.classifyAgent(agentSubagentTypes[toolUseId])
                                    else -> PhaseClassifier.classify(name)
                                }
                                toolDurations.merge(name, dur, Long::plus)
                                // Failed calls add no phase time; their counts and
                                // errors are still recorded below.
                                if (!isError) {
                                    // Failed calls still add their time to toolDurations just
                                    // above, so per-tool totals and per-phase totals can differ by
                                    // the failed time.
                                    phaseDurations.merge(phase, dur, Long::plus)
                                }
                                phaseToolCalls.merge(phase, 1, Int::plus)
                                // Exploration breakdown. For Bash we key on the
                                // binary name (`bash: grep`, `bash: find`, etc.);
                                // for Agent we key on subagent_type (`Agent: Explore`).
                                // Without either, fall back to the tool name.
                                if (phase == Phase.Exploring && !isError) {
                                    // A failed exploring call is counted in phaseToolCalls but
                                    // absent from both exploration maps.
                                    val key = when {
                                        // Embark CLI calls share one bucket regardless of which
                                        // subcommands matched.
                                        name == "Bash" && isEmbarkBashPrimary -> "bash: embark"
                                        // firstCmd is null when the command field was missing or
                                        // firstCommand returned null, and the key then falls back
                                        // to "Bash".
                                        name == "Bash" -> firstCmd
                                            ?.let { "bash: $it" }
                                            ?: name
                                        // Uses the stored subagent_type, which is set only when it
                                        // was non-blank at use time.
                                        name == "Agent" -> agentSubagentTypes[toolUseId]?.let { "Agent: $it" } ?: name
                                        else -> name
                                    }
                                    exploringDurationsByTool.merge(key, dur, Long::plus)
                                    exploringCallsByTool.merge(key, 1, Int::plus)
                                }
                                bashExecNames.remove(toolUseId)
                                agentSubagentTypes.remove(toolUseId)
                                if (isError) {
                                    // Errors are tallied both per tool and in the session total,
                                    // whatever phase the call fell in.
                                    toolErrors.merge(name, 1, Int::plus)
                                    errorCount++
                                }
                                if (isEmbarkMcpTool(name) && !isError) {
                                    // MCP durations cover successful calls only, while
                                    // embarkMcpCounts counts every use, including failed calls and
                                    // calls that never got a result.
                                    embarkMcpDurations.merge(name, dur, Long::plus)
                                }
                                // Bash+embark: attribute the measured duration to each
                                // matched subcommand; counts are incremented at
                                // tool_use time.
                                if (isEmbarkBashPrimary && pendingSubs != null && !isError) {
                                    // Each matched subcommand gets the whole duration. A 2000 ms
                                    // call matching two subcommands adds 2000 ms to each, so
                                    // cliDurationMs totals can exceed the wall time.
                                    pendingSubs.forEach { sub -> embarkCliDurations.merge(sub, dur, Long::plus) }
                                }
                            }
                        )
                        "assistant" -> handleAssistant(
                            ev, ts, seenMessageIds,
                            onTokens = { usage, phase ->
                                // Bill the turn's tokens to the dominant phase
                                // (first tool_use wins). Turns without tool_use
                                // are billed to phaseTokens[Thinking].
                                tokens = tokens.plus(usage)
                                phaseTokens.merge(phase, usage, TokenUsage::plus)
                            },
                            onThinkingStart = { if (thinkingStart == null) thinkingStart = ts },
                            onThinkingFlush = {
                                thinkingStart?.let { thinkingDurationMs += (ts - it).coerceIn(0, MAX_TOOL_SPAN_MS) }
                                thinkingStart = null
                            },
                            onToolUse = { toolUseId, name, input ->
                                toolCounts.merge(name, 1, Int::plus)
                                totalToolCalls++
                                toolStarts[toolUseId] = name to ts
                                if (isEmbarkMcpTool(name)) embarkMcpCounts.merge(name, 1, Int::plus)
                                if (name == "Bash") {
                                    // By now the call is counted and its start stored. A repeated
                                    // id overwrites the start, so only one result is timed while
                                    // toolCounts grows twice.
                                    val command = input?.get("command")?.jsonPrimitive?.contentOrNull
                                    if (command != null) {
                                        // Embark parsing takes priority, and the exploration check
                                        // runs only when no subcommand matched.
                                        val parsed = EmbarkInvocation.parse(command)
                                        if (parsed.isNotEmpty()) {
                                            val subs = parsed.map { it.subcommand }
                                            // Count each subcommand of the matched binary.
                                            subs.forEach { sub -> embarkCliCounts.merge(sub, 1, Int::plus) }
                                            // Consumed and removed when the matching tool_result
                                            // arrives. It stays in the map if none arrives.
                                            pendingBashEmbark[toolUseId] = subs
                                        } else if (BashCommandClassifier.isExploration(command)) {
                                            bashExploreIds.add(toolUseId)
                                        }
                                        // Recorded for every Bash call with a command. At result
                                        // time it picks the exploration key and decides the
                                        // EMBARK_BINARIES check.
                                        BashCommandClassifier.firstCommand(command)?.let {
                                            bashExecNames[toolUseId] = it
                                        }
                                    }
                                } else if (name == "Agent") {
                                    val sub = input?.get("subagent_type")?.jsonPrimitive?.contentOrNull
                                    // A blank subagent_type is not stored, so the call later
                                    // classifies with null and buckets as plain "Agent".
                                    if (!sub.isNullOrBlank()) agentSubagentTypes[toolUseId] = sub
                                }
                                if (name in FILE_PATH_TOOLS) {
                                    val fp = input?.get("file_path")?.jsonPrimitive?.contentOrNull
                                    // Only the listed tools are inspected, and a missing or blank
                                    // file_path adds nothing.
                                    if (!fp.isNullOrBlank()) filePathsTouched.add(fp)
                                }
                            }
                        )
                    }
                }
            }
        } catch (_: Exception) {
            // Per-line parse errors are caught earlier, so this mainly covers failures opening or
            // reading the file.
            return null
        }

        // A file with no timestamped record yields no summary.
        val firstMs = firstTs ?: return null
        val lastMs = lastTs ?: return null
        val durationMs = lastMs - firstMs
        // A session of one record has a duration of 0 and is rejected, as is any span up to 99 ms.
        if (durationMs < 100) return null

        // A thinking window still open at the end is closed at the last timestamp, with the same
        // clamp.
        thinkingStart?.let { thinkingDurationMs += (lastMs - it).coerceIn(0L, MAX_TOOL_SPAN_MS) }
        // Merged rather than set, so this adds to any Thinking time that tool calls received
        // through PhaseClassifier.
        phaseDurations.merge(Phase.Thinking, thinkingDurationMs, Long::plus)

        // The parent directory's name, or an empty string when the path has no parent.
        val projectDir = jsonlPath.parent?.fileName?.toString().orEmpty()

        // Arguments are positional, so their order must follow the SessionSummary constructor.
        return SessionSummary(
            jsonlPath.name.removeSuffix(".jsonl"),
            jsonlPath.toString(),
            projectDir,
            cwd,
            gitBranch,
            firstMs,
            lastMs,
            durationMs,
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
            thinkingDurationMs,
            tokens,
            errorCount,
            EmbarkUsage(
                mcpCalls = embarkMcpCounts,
                mcpDurationMs = embarkMcpDurations,
                cliCalls = embarkCliCounts,
                cliDurationMs = embarkCliDurations,
            ),
            filePathsTouched.size,
            embarkHookEvents.isNotEmpty() || embarkMcpCounts.values.sum() > 0 || embarkCliCounts.values.sum() > 0,
            embarkHookEvents,
        )
    }

    /**
     * Handles a "user" record. Flushes thinking gap, records prompt if it's a
     * real user turn, and reports tool_result blocks.
     */
    private inline fun handleUser(
        ev: JsonObject,
        ts: Long,
        isMeta: Boolean,
        thinkingStart: Long?,
        onThinkingFlush: (Long) -> Unit,
        onUserPrompt: (String) -> Unit,
        onToolResult: (toolUseId: String, isError: Boolean) -> Unit,
    ) {
        // Every user record closes an open window, including meta records and tool-result
        // carriers. Only negative gaps are fixed here, and the caller clamps the upper bound.
        if (thinkingStart != null) onThinkingFlush((ts - thinkingStart).coerceAtLeast(0))
        val message = ev["message"] as? JsonObject ?: return
        val content = message["content"] ?: return

        // Only string content can be a prompt. Meta records and text beginning with "<" are
        // excluded, and text blocks inside arrays are never prompts.
        if (content is JsonPrimitive && content.isString) {
            val text = content.content
            if (!isMeta && !text.startsWith("<")) {
                onUserPrompt(text)
            }
            return
        }

        // Array content is scanned only for tool_result blocks. Blocks without a tool_use_id are
        // skipped.
        val blocks = content as? JsonArray ?: return
        for (block in blocks) {
            val obj = block as? JsonObject ?: continue
            val bType = obj["type"]?.jsonPrimitive?.contentOrNull
            if (bType != "tool_result") continue
            val toolUseId = obj["tool_use_id"]?.jsonPrimitive?.contentOrNull ?: continue
            // A missing or non-boolean is_error counts as success.
            val isError = (obj["is_error"]?.jsonPrimitive?.booleanOrNull == true)
            onToolResult(toolUseId, isError)
        }
    }

    /**
     * Handles an "assistant" record. Records usage tokens once per
     * message.id; then walks blocks. `thinking` blocks open a thinking
     * window, `text` blocks flush it, and `tool_use` blocks flush it and
     * open the tool-execution window.
     */
    private inline fun handleAssistant(
        ev: JsonObject,
        ts: Long,
        seenMessageIds: HashSet<String>,
        onTokens: (TokenUsage, Phase) -> Unit,
        onThinkingStart: () -> Unit,
        onThinkingFlush: () -> Unit,
        onToolUse: (toolUseId: String, name: String, input: JsonObject?) -> Unit,
    ) {
        val message = ev["message"] as? JsonObject ?: return
        val content = message["content"] as? JsonArray
        val msgId = message["id"]?.jsonPrimitive?.contentOrNull
        // add returns false for a repeated id, so the tokens of a message split across records are
        // billed once. Records without an id are never billed.
        if (msgId != null && seenMessageIds.add(msgId)) {
            val usage = message["usage"] as? JsonObject
            if (usage != null) {
                val turnTokens = TokenUsage(
                    input = usage["input_tokens"]?.jsonPrimitive?.longOrNull ?: 0,
                    output = usage["output_tokens"]?.jsonPrimitive?.longOrNull ?: 0,
                    cacheCreation = usage["cache_creation_input_tokens"]?.jsonPrimitive?.longOrNull ?: 0,
                    cacheRead = usage["cache_read_input_tokens"]?.jsonPrimitive?.longOrNull ?: 0,
                )
                // A turn without a named tool_use, or without array content, is billed to
                // Thinking.
                val dominant = content?.let { dominantPhaseOfTurn(it) } ?: Phase.Thinking
                onTokens(turnTokens, dominant)
            }
        }

        // Blocks are walked for every record, even one whose id was already billed, so tool_use
        // blocks are never lost to the token dedup.
        val blocks = message["content"] as? JsonArray ?: return
        for (block in blocks) {
            val obj = block as? JsonObject ?: continue
            when (obj["type"]?.jsonPrimitive?.contentOrNull) {
                "thinking" -> onThinkingStart()
                "text" -> onThinkingFlush()
                "tool_use" -> {
                    onThinkingFlush()
                    // A block without an id is skipped after the flush has run, so it still closes
                    // thinking but is never counted.
                    val name = obj["name"]?.jsonPrimitive?.contentOrNull ?: "?"
                    val toolUseId = obj["id"]?.jsonPrimitive?.contentOrNull ?: continue
                    val input = obj["input"] as? JsonObject
                    onToolUse(toolUseId, name, input)
                }
            }
        }
    }

    /**
     * Picks the dominant phase for a turn from its first named tool_use
     * block. Returns null if the turn has no such block.
     */
    private fun dominantPhaseOfTurn(content: JsonArray): Phase? {
        // The first tool_use that has a name decides the phase, and later blocks in the same turn
        // are ignored.
        for (block in content) {
            val obj = block as? JsonObject ?: continue
            if (obj["type"]?.jsonPrimitive?.contentOrNull != "tool_use") continue
            val name = obj["name"]?.jsonPrimitive?.contentOrNull ?: continue
            return when {
                isEmbarkMcpTool(name) -> Phase.Exploring
                name == "Bash" -> {
                    val cmd = (obj["input"] as? JsonObject)?.get("command")?.jsonPrimitive?.contentOrNull
                    when {
                        // Unlike result-time classification, this does not check EMBARK_BINARIES.
                        // A turn can therefore be billed to Exploring while its call is timed
                        // under another phase.
                        cmd != null && EmbarkInvocation.parse(cmd).isNotEmpty() -> Phase.Exploring
                        // Bash with no command string bills to Running rather than going through
                        // PhaseClassifier.
                        cmd != null && BashCommandClassifier.isExploration(cmd) -> Phase.Exploring
                        else -> Phase.Running
                    }
                }
                name == "Agent" -> {
                    val sub = (obj["input"] as? JsonObject)?.get("subagent_type")?.jsonPrimitive?.contentOrNull
                    PhaseClassifier.classifyAgent(sub)
                }
                else -> PhaseClassifier.classify(name)
            }
        }
        // Null here makes handleAssistant fall back to Phase.Thinking.
        return null
    }

    /**
     * Hook content may be a plain string or an array; primitive array
     * elements are joined with spaces so we can substring-search for
     * "embark".
     */
    private fun hookContentText(node: JsonElement?): String = when (node) {
        // Numbers and booleans give "", and non-primitive array elements join as empty pieces, so
        // they never match.
        null -> ""
        is JsonPrimitive -> if (node.isString) node.content else ""
        is JsonArray -> node.joinToString(" ") { (it as? JsonPrimitive)?.contentOrNull ?: "" }
        else -> ""
    }

    /**
     * Text that Instant.parse rejects gives null, and scan then drops the whole record.
     */
    private fun parseTimestamp(ts: String): Long? = try {
        Instant.parse(ts).toEpochMilli()
    } catch (_: Exception) { null }

    /**
     * A missing or unreadable file reports 0 instead of throwing.
     */
    fun fileSizeOrZero(path: Path): Long = try { Files.size(path) } catch (_: Exception) { 0L }
}
