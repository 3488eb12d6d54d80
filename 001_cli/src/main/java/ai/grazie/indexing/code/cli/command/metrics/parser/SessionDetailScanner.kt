/*
 * Reads a session transcript in JSON Lines form and turns each tool invocation into a
 * ToolCallRecord carrying a phase, a short preview, a duration and an error flag. scan walks the
 * lines in order and parks each assistant tool_use block in a map keyed by its id. When a user
 * tool_result block with the same id arrives, the gap between the two event timestamps becomes the
 * duration. Calls that never get a result are emitted at the end with no duration. buildRecord
 * classifies each call, describe and its helpers build the preview, and the output is sorted by
 * each call's start time.
 */
package ai.grazie.indexing.code.cli.command.metrics.parser

import ai.grazie.indexing.trajectory.Phase
import ai.grazie.indexing.trajectory.BashCommandClassifier
import ai.grazie.indexing.trajectory.EmbarkInvocation
import ai.grazie.indexing.trajectory.PhaseClassifier
import ai.grazie.indexing.trajectory.isEmbarkMcpTool
import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Streams a session JSONL Lines; pairs `tool_use` (assistant) with the
 * matching `tool_result` (user). Results in chronological [ToolCallRecord].
 */
internal object SessionDetailScanner {

    public fun scan(jsonlPath: Path): List<ToolCallRecord> {
        // Keyed by tool_use id; an entry lives from its tool_use until the matching tool_result
        // removes it.
        val pending = HashMap<String, PendingCall>()
        val records = ArrayList<ToolCallRecord>()

        Files.newBufferedReader(jsonlPath, Charsets.UTF_8).use { reader ->
            for (rawLine in reader.lineSequence()) {
                val line = rawLine.trim()
                if (line.isEmpty()) continue
                // A line that is not a JSON object is skipped silently rather than failing the
                // whole scan.
                val ev = try { json.parseToJsonElement(line).jsonObject } catch (e: Exception) { continue }
                // Events with a missing or unparseable timestamp are dropped entirely, including
                // any tool blocks they carry.
                val ts = ev["timestamp"]?.jsonPrimitive?.contentOrNull ?: continue
                val timestamp = parseTs(ts) ?: continue

                when (ev["type"]?.jsonPrimitive?.contentOrNull) {
                    "assistant" -> {
                        val content = (ev["message"] as? JsonObject)?.get("content") as? JsonArray
                            ?: continue
                        for (block in content) {
                            val obj = block as? JsonObject ?: continue
                            if (obj["type"]?.jsonPrimitive?.contentOrNull == "tool_use") {
                                val name = obj["name"]?.jsonPrimitive?.contentOrNull ?: "?"
                                // A tool_use without an id cannot be matched later, so it is
                                // dropped. A repeated id replaces the earlier pending call, and
                                // that earlier call never becomes a record.
                                val id = obj["id"]?.jsonPrimitive?.contentOrNull ?: continue
                                val input = obj["input"] as? JsonObject
                                pending[id] = PendingCall(
                                    toolUseId = id,
                                    name = name,
                                    input = input,
                                    timestampMs = timestamp,
                                )
                            }
                        }
                    }
                    "user" -> {
                        val content = (ev["message"] as? JsonObject)?.get("content") as? JsonArray
                            ?: continue
                        for (block in content) {
                            val obj = block as? JsonObject ?: continue
                            if (obj["type"]?.jsonPrimitive?.contentOrNull == "tool_result") {
                                val id = obj["tool_use_id"]?.jsonPrimitive?.contentOrNull ?: continue
                                val isError = obj["is_error"]?.jsonPrimitive?.booleanOrNull ?: false
                                // A result whose id is unknown or already consumed is ignored, so
                                // each call yields at most one record.
                                val p = pending.remove(id) ?: continue
                                // Clock skew is clamped to zero: a tool_use at 1000 ms and a
                                // result at 900 ms give a duration of 0, not -100.
                                records.add(buildRecord(p, (timestamp - p.timestampMs).coerceAtLeast(0L), isError))
                            }
                        }
                    }
                }
            }
        }

        // Whatever is still pending was never answered. HashMap iteration order is unspecified,
        // which is one reason for the final sort.
        for ((_, p) in pending) {
            // Не нашли tool_result — дозаписываем как прерванный вызов.
            records.add(buildRecord(p, durationMs = null, isError = false))
        }

        // Sorting uses the tool_use time, not the result time. sortedBy is stable, so calls
        // sharing a timestamp keep their insertion order.
        return records.sortedBy { it.timestampMs }
    }

    private fun buildRecord(p: PendingCall, durationMs: Long?, isError: Boolean): ToolCallRecord {
        // A Bash call counts as an Embark call only when its command yields at least one parsed
        // invocation.
        val isEmbark = when {
            isEmbarkMcpTool(p.name) -> true
            p.name == "Bash" -> {
                val cmd = p.input?.get("command")?.jsonPrimitive?.contentOrNull
                cmd != null && EmbarkInvocation.parse(cmd).isNotEmpty()
            }
            else -> false
        }
        // The checks run in order: an Embark call is always Exploring, then a Bash command the
        // classifier treats as exploration, and only after that the name-based classification.
        val phase = when {
            isEmbark -> Phase.Exploring
            p.name == "Bash" -> {
                val cmd = p.input?.get("command")?.jsonPrimitive?.contentOrNull
                if (cmd != null && BashCommandClassifier.isExploration(cmd)) Phase.Exploring
                else PhaseClassifier.classify(p.name)
            }
            else -> PhaseClassifier.classify(p.name)
        }
        return ToolCallRecord(
            timestampMs = p.timestampMs,
            name = p.name,
            description = describe(p.name, p.input),
            phase = phase,
            durationMs = durationMs,
            isError = isError,
            isEmbark = isEmbark,
        )
    }

    /** Короткое превью input'а: поддерживаем ключевые поля известных инструментов. */
    private fun describe(name: String, input: JsonObject?): String {
        if (input == null) return ""
        return when (name) {
            "Read", "Edit", "Write", "NotebookEdit", "MultiEdit" ->
                describeStr(input, "file_path")?.let { shortenPath(it) } ?: ""
            "Grep" -> {
                val p = describeStr(input, "pattern") ?: ""
                val where = describeStr(input, "path")?.let { shortenPath(it) }.orEmpty()
                // For example, pattern "foo" with no path gives "pattern: foo", and with a path it
                // gives "pattern: foo in a/b/c".
                if (where.isEmpty()) "pattern: $p" else "pattern: $p in $where"
            }
            "Glob" -> "pattern: ${describeStr(input, "pattern") ?: ""}"
            "Bash" -> describeStr(input, "command")?.take(80) ?: ""
            "WebFetch" -> describeStr(input, "url") ?: ""
            "WebSearch" -> "query: ${describeStr(input, "query") ?: ""}"
            "Agent" -> {
                val type = describeStr(input, "subagent_type")?.let { "$it: " } ?: ""
                val desc = describeStr(input, "description")?.take(80) ?: ""
                type + desc
            }
            else -> {
                // Первое непустое строковое поле
                for ((k, v) in input) {
                    // Only string primitives count: numbers, booleans, objects and arrays become
                    // null and are skipped.
                    val s = (v as? JsonPrimitive)?.takeIf { it.isString }?.content
                    if (!s.isNullOrBlank()) return "$k: ${s.take(80)}"
                }
                ""
            }
        }
    }

    private fun describeStr(input: JsonObject, key: String): String? =
        input[key]?.jsonPrimitive?.contentOrNull

    /**
     * With home /home/u, the path /home/u/x/y/z.kt becomes ~/x/y/z.kt and then keeps only its last
     * three segments, giving x/y/z.kt.
     */
    private fun shortenPath(p: String): String {
        val home = System.getProperty("user.home")
        val short = if (home != null && p.startsWith(home)) "~" + p.substring(home.length) else p
        val parts = short.split('/')
        return parts.takeLast(3).joinToString("/")
    }

    private fun parseTs(s: String): Long? = try {
        // Expects an ISO-8601 instant string. Any parse failure returns null, so the caller skips
        // that line.
        Instant.parse(s).toEpochMilli()
    } catch (_: Exception) {
        null
    }

    /**
     * Holds what a tool_use supplied until its tool_result, or the end of the file, completes it.
     */
    private data class PendingCall(
        val toolUseId: String,
        val name: String,
        val input: JsonObject?,
        val timestampMs: Long,
    )

    /**
     * Lenient mode lets loosely formatted lines parse instead of being discarded by the catch in
     * scan.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }
}
