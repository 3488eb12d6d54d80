/*
 * Reads a Junie events file line by line and folds it into one SessionSummary, with loadIndex
 * supplying the project folder from the shared index. Each action is parked in a map keyed by its
 * id until the matching action_result arrives; only then are its duration, phase, error and Embark
 * figures counted. Token usage steps are charged to the phase of the most recent action, after
 * which the phase falls back to Thinking. A session yields null when reading fails, when no line
 * has a usable timestamp, or when it spans under 100 ms.
 */
package ai.grazie.indexing.code.cli.command.metrics.parser

import ai.grazie.indexing.code.cli.command.metrics.model.AgentKind
import ai.grazie.indexing.code.cli.command.metrics.model.EmbarkUsage
import ai.grazie.indexing.code.cli.command.metrics.model.SessionSummary
import ai.grazie.indexing.code.cli.command.metrics.model.TokenUsage
import ai.grazie.indexing.trajectory.BashCommandClassifier
import ai.grazie.indexing.trajectory.EditStage
import ai.grazie.indexing.trajectory.EditStageClassifier
import ai.grazie.indexing.trajectory.EmbarkInvocation
import ai.grazie.indexing.trajectory.ExploreStage
import ai.grazie.indexing.trajectory.ExploreStageClassifier
import ai.grazie.indexing.trajectory.Phase
import ai.grazie.indexing.trajectory.PhaseClassifier
import ai.grazie.indexing.trajectory.RunStage
import ai.grazie.indexing.trajectory.RunStageClassifier
import ai.grazie.indexing.trajectory.isEmbarkMcpTool
import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant
import kotlin.io.path.exists
import kotlin.io.path.name
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull

/**
 * Junie session scanner: one `session-*` folder per session under ~/.junie/sessions holding an
 * `events.jsonl`, plus a shared `index.jsonl` that names each session's project.
 *
 * Record shapes read here (every events record carries an ISO-8601 `timestamp`):
 *   - index.jsonl: {sessionId, projectDir}; sessionId is the session folder name
 *   - type=user_prompt   {text}                                → user turn
 *   - type=action        {id, name, command?, path|file_path?} → tool call start; name is an
 *                                                               `action_*` key or a tool name
 *   - type=action_result {id, isError}                         → tool call end
 *   - type=token_usage   {input, output, cacheCreation, cacheRead} → tokens of one step, billed to
 *                                                               the phase of the last action
 */
internal object JunieSessionScanner {
    /**
     * Unknown keys and loose JSON are accepted, so extra fields in a record do not make its line
     * unparseable.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    data class IndexEntry(val sessionId: String, val projectDir: String?)

    /**
     * State kept from an action until its result; the phase and Embark subcommands are fixed when
     * the action starts.
     */
    private data class PendingAction(
        val name: String,
        val startTs: Long,
        val embarkSubs: List<String>,
        val bashExec: String?,
        val phase: Phase,
    )

    /** Index entries keyed by session folder name; empty when the index is missing. */
    fun loadIndex(indexPath: Path): Map<String, IndexEntry> {
        /**
         * Unparseable lines and lines without a sessionId are dropped; when ids repeat,
         * associateBy keeps the last entry.
         */
        if (!indexPath.exists()) return emptyMap()
        return Files.readAllLines(indexPath).mapNotNull { line ->
            val obj = runCatching { json.parseToJsonElement(line).jsonObject }.getOrNull() ?: return@mapNotNull null
            IndexEntry(obj.str("sessionId") ?: return@mapNotNull null, obj.str("projectDir"))
        }.associateBy { it.sessionId }
    }

    /**
     * Embark and exploring shell calls first (as for Codex), then Junie's action keys through the
     * 006 stage classifiers, then any other shell call as Running, else the tool name.
     */
    private fun classify(name: String, command: String?, isEmbark: Boolean): Phase = when {
        // Order decides overlaps: an Embark call or exploring shell command is Exploring even if
        // an edit or run classifier would also match, and a shell command that no classifier
        // recognises is Running rather than classified by PhaseClassifier.
        isEmbark -> Phase.Exploring
        command != null && BashCommandClassifier.isExploration(command) -> Phase.Exploring
        ExploreStageClassifier.classifyJunieAction(name) != ExploreStage.OtherExplore -> Phase.Exploring
        EditStageClassifier.classifyJunieAction(name) != EditStage.OtherEdit -> Phase.Editing
        RunStageClassifier.classifyJunieAction(name) != RunStage.OtherRun -> Phase.Running
        command != null -> Phase.Running
        else -> PhaseClassifier.classify(name)
    }

    fun scan(eventsPath: Path, indexEntry: IndexEntry?): SessionSummary? {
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
        // Keyed by action id. An action that never gets a result still counts toward toolCounts
        // and totalToolCalls, but it adds no duration, phase count or error.
        val pending = HashMap<String, PendingAction>()
        val filePathsTouched = HashSet<String>()
        var firstTs: Long? = null
        var lastTs: Long? = null
        var userPrompt: String? = null
        var userTurns = 0
        var totalToolCalls = 0
        var errorCount = 0
        var tokens = TokenUsage()
        // Starts as Thinking, so tokens reported before any action are billed to Thinking.
        var lastToolPhase = Phase.Thinking

        try {
            Files.newBufferedReader(eventsPath, Charsets.UTF_8).useLines { lines ->
                for (line in lines) {
                    if (line.isBlank()) continue
                    val ev = runCatching { json.parseToJsonElement(line).jsonObject }.getOrNull() ?: continue
                    // A record without a parseable ISO-8601 timestamp is skipped entirely,
                    // whatever its type.
                    val ts = ev.str("timestamp")?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() } ?: continue
                    // Minimum and maximum are used rather than first and last, so lines out of
                    // time order still give the right span.
                    if (firstTs == null || ts < firstTs!!) firstTs = ts
                    if (lastTs == null || ts > lastTs!!) lastTs = ts
                    when (ev.str("type")) {
                        "user_prompt" -> {
                            // A prompt without text is not counted as a turn; only the first
                            // prompt is kept, cut to 200 characters.
                            val text = ev.str("text") ?: continue
                            userTurns++
                            if (userPrompt == null) userPrompt = text.take(200)
                        }

                        "action" -> {
                            val id = ev.str("id") ?: continue
                            val name = ev.str("name") ?: continue
                            val command = ev.str("command")
                            toolCounts.merge(name, 1, Int::plus)
                            totalToolCalls++
                            val isEmbarkMcp = isEmbarkMcpTool(name)
                            if (isEmbarkMcp) embarkMcpCounts.merge(name, 1, Int::plus)
                            // Each Embark invocation found in the shell command is counted once,
                            // so a command that runs two of them adds one to each subcommand.
                            val subs = command?.let { EmbarkInvocation.parse(it).map { m -> m.subcommand } }.orEmpty()
                            subs.forEach { embarkCliCounts.merge(it, 1, Int::plus) }
                            (ev.str("path") ?: ev.str("file_path"))?.takeIf { it.isNotBlank() }?.let { filePathsTouched.add(it) }
                            val phase = classify(name, command, isEmbarkMcp || subs.isNotEmpty())
                            lastToolPhase = phase
                            // A repeated id replaces the earlier pending action, which then never
                            // gets a duration.
                            pending[id] = PendingAction(name, ts, subs, command?.let { BashCommandClassifier.firstCommand(it) }, phase)
                        }

                        "action_result" -> {
                            // Results with no id, an unknown id, or an id already consumed are
                            // ignored.
                            val call = pending.remove(ev.str("id") ?: continue) ?: continue
                            val isError = (ev["isError"] as? JsonPrimitive)?.booleanOrNull == true
                            // Clamped to the range 0 to MAX_TOOL_SPAN_MS: a result stamped before
                            // its action, e.g. start 10_000 and result 9_500, gives -500 and
                            // counts as 0.
                            val dur = (ts - call.startTs).coerceIn(0L, PhaseClassifier.MAX_TOOL_SPAN_MS)
                            toolDurations.merge(call.name, dur, Long::plus)
                            phaseDurations.merge(call.phase, dur, Long::plus)
                            phaseToolCalls.merge(call.phase, 1, Int::plus)
                            if (isError) {
                                toolErrors.merge(call.name, 1, Int::plus)
                                errorCount++
                            }
                            if (call.phase == Phase.Exploring) {
                                // Exploring shell calls are keyed as 'bash: ' plus
                                // BashCommandClassifier.firstCommand of the command; other tools
                                // are keyed by name.
                                val key = call.bashExec?.let { "bash: $it" } ?: call.name
                                exploringDurationsByTool.merge(key, dur, Long::plus)
                                exploringCallsByTool.merge(key, 1, Int::plus)
                            }
                            if (isEmbarkMcpTool(call.name)) embarkMcpDurations.merge(call.name, dur, Long::plus)
                            // Every Embark subcommand in the call receives the full call duration,
                            // so two subcommands in one call both add it.
                            call.embarkSubs.forEach { embarkCliDurations.merge(it, dur, Long::plus) }
                        }

                        "token_usage" -> {
                            // Missing or non-integer fields count as 0.
                            val step = TokenUsage(ev.long("input"), ev.long("output"), ev.long("cacheCreation"), ev.long("cacheRead"))
                            tokens += step
                            phaseTokens.merge(lastToolPhase, step, TokenUsage::plus)
                            // Because of this reset, a second token_usage with no action in
                            // between goes to Thinking: for the sequence Editing action, tokens,
                            // tokens, the first step is billed to Editing and the second to
                            // Thinking.
                            lastToolPhase = Phase.Thinking
                        }
                    }
                }
            }
        } catch (_: Exception) {
            // Any failure while reading, such as an unreadable file, discards the whole session
            // rather than returning partial counts.
            return null
        }

        val ts0 = firstTs ?: return null
        val ts1 = lastTs ?: return null
        // Sessions spanning under 100 ms, e.g. first 1_000 and last 1_050, are dropped.
        if (ts1 - ts0 < 100) return null
        // Arguments are positional, so their order must follow SessionSummary's constructor. The
        // first value is the events file's folder name, and the project falls back to '(unknown)'
        // when there is no index entry.
        return SessionSummary(
            eventsPath.parent.name,
            eventsPath.toString(),
            indexEntry?.projectDir ?: "(unknown)",
            indexEntry?.projectDir,
            null,
            ts0,
            ts1,
            ts1 - ts0,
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
            tokens,
            errorCount,
            EmbarkUsage(embarkMcpCounts, embarkMcpDurations, embarkCliCounts, embarkCliDurations),
            filePathsTouched.size,
            embarkMcpCounts.isNotEmpty() || embarkCliCounts.isNotEmpty(),
            emptyMap(),
            AgentKind.JUNIE,
        )
    }

    /**
     * Null for a missing key, a non-primitive value or JSON null; numbers and booleans come back
     * as their text.
     */
    private fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull

    private fun JsonObject.long(key: String): Long = (this[key] as? JsonPrimitive)?.longOrNull ?: 0L
}
