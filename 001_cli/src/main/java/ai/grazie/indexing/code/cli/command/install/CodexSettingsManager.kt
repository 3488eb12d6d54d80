package ai.grazie.indexing.code.cli.command.install

import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * Manages Codex CLI settings for embark hook integration: the embark entries in the
 * hooks JSON file and the `codex_hooks` feature flag in the TOML config file.
 *
 * Both writes are idempotent: we only mutate keys we manage, and we don't
 * disturb anything else the user has configured.
 */
object CodexSettingsManager {

    private const val HOOK_COMMAND =
        "sh -c 'embark index --silent >/dev/null 2>&1 &'"
    /**
     * Matches any command containing "embark" anywhere, including reminder entries that run the
     * embark binary, so detection and removal cover both kinds of entry.
     */
    private const val EMBARK_MARKER = "embark"
    /** Marker substring used to detect a reminder entry we previously wrote. */
    private const val REMINDER_MARKER = " hook "

    /** Tool matcher used for the PreToolUse reminder entry. */
    private const val PRE_TOOL_USE_MATCHER = "Bash|Find|rg"

    /** All hook events where this manager can install/remove embark entries. */
    private val EMBARK_HOOK_EVENTS = listOf("SessionStart", "PreToolUse", "UserPromptSubmit")

    fun readHooks(hooksPath: Path): JsonObject {
        // A missing file reads as an empty object; unparseable or non-object JSON is an error, so
        // a later write never replaces the user's hooks.
        if (!Files.exists(hooksPath)) return JsonObject(emptyMap())
        return try {
            val content = hooksPath.readText()
            Json.parseToJsonElement(content).jsonObject
        } catch (e: Exception) {
            error("Cannot parse $hooksPath: ${e.message?.lines()?.first()}")
        }
    }

    fun writeHooks(hooksPath: Path, hooks: JsonObject) {
        // Parent directories are created first so the first install works in a fresh config
        // directory.
        hooksPath.parent?.let { Files.createDirectories(it) }
        val prettyJson = Json { prettyPrint = true }
        // The trailing newline keeps the file ending with a newline, matching the TOML writes
        // below.
        hooksPath.writeText(prettyJson.encodeToString(JsonObject.serializer(), hooks) + "\n")
    }

    fun hasEmbarkHook(matchers: JsonArray?): Boolean {
        if (matchers == null) return false
        return matchers.any { matcher ->
            val hooks = matcher.jsonObject["hooks"]?.jsonArray ?: return@any false
            hooks.any { hook ->
                hook.jsonObject["command"]?.jsonPrimitive?.contentOrNull?.contains(EMBARK_MARKER) == true
            }
        }
    }

    fun hasEmbarkHooks(settings: JsonObject): Boolean {
        val hooks = settings["hooks"]?.jsonObject ?: return false
        return EMBARK_HOOK_EVENTS.any { hasEmbarkHook(hooks[it]?.jsonArray) }
    }

    fun addHooksIfMissing(settings: JsonObject): Pair<JsonObject, List<String>> {
        val installedHooks = mutableListOf<String>()
        val hooksObj = settings["hooks"]?.jsonObject?.toMutableMap() ?: mutableMapOf()
        val existing = hooksObj["SessionStart"]?.jsonArray

        // Only SessionStart is checked here; an embark command under another event does not count
        // as installed.
        if (!hasEmbarkHook(existing)) {
            val currentMatchers = existing?.toMutableList() ?: mutableListOf()
            currentMatchers.add(createEmbarkSessionStartMatcher())
            hooksObj["SessionStart"] = JsonArray(currentMatchers)
            installedHooks.add("SessionStart")
        }

        // Returning the input unchanged lets callers skip writing when nothing was added.
        if (installedHooks.isEmpty()) return settings to emptyList()

        val newSettings = settings.toMutableMap()
        newSettings["hooks"] = JsonObject(hooksObj)
        return JsonObject(newSettings) to installedHooks
    }

    fun removeEmbarkHooks(settings: JsonObject): JsonObject {
        val hooks = settings["hooks"]?.jsonObject ?: return settings
        val updatedHooks = hooks.toMutableMap()

        for (eventName in EMBARK_HOOK_EVENTS) {
            val matchers = updatedHooks[eventName]?.jsonArray ?: continue
            val filtered = matchers.filter { matcher ->
                val hookList = matcher.jsonObject["hooks"]?.jsonArray
                // A matcher is dropped whole if any one of its hooks mentions the marker, taking
                // along any other hooks grouped in that same matcher.
                hookList == null || !hookList.any { hook ->
                    hook.jsonObject["command"]?.jsonPrimitive?.contentOrNull?.contains(EMBARK_MARKER) == true
                }
            }
            // An event left with no matchers is removed rather than kept as an empty array, and
            // below "hooks" itself goes once no events remain.
            if (filtered.isEmpty()) updatedHooks.remove(eventName)
            else updatedHooks[eventName] = JsonArray(filtered)
        }

        val newSettings = settings.toMutableMap()
        if (updatedHooks.isEmpty()) newSettings.remove("hooks")
        else newSettings["hooks"] = JsonObject(updatedHooks)
        return JsonObject(newSettings)
    }

    /**
     * Adds the PreToolUse and UserPromptSubmit reminder entries to the hooks object. Each
     * entry is idempotent: if the event already contains a hook whose command contains
     * the reminder marker ("` hook `"), we leave the array untouched.
     */
    fun addReminderHooksIfMissing(settings: JsonObject, embarkBinary: String): Pair<JsonObject, List<String>> {
        val installed = mutableListOf<String>()
        val hooksObj = settings["hooks"]?.jsonObject?.toMutableMap() ?: mutableMapOf()
        // A binary path containing spaces is quoted for the shell.
        val binary = if (' ' in embarkBinary) "'$embarkBinary'" else embarkBinary

        if (addReminderEntry(hooksObj, "PreToolUse", PRE_TOOL_USE_MATCHER,
                "$binary$REMINDER_MARKER" + "pre-tool-use --agent codex")) {
            installed.add("PreToolUse")
        }
        if (addReminderEntry(hooksObj, "UserPromptSubmit", null,
                "$binary$REMINDER_MARKER" + "user-prompt-submit --agent codex")) {
            installed.add("UserPromptSubmit")
        }

        if (installed.isEmpty()) return settings to emptyList()

        val newSettings = settings.toMutableMap()
        newSettings["hooks"] = JsonObject(hooksObj)
        return JsonObject(newSettings) to installed
    }

    /** Returns true iff a reminder entry was added. */
    private fun addReminderEntry(
        hooksObj: MutableMap<String, JsonElement>,
        eventName: String,
        matcher: String?,
        command: String
    ): Boolean {
        val existing = hooksObj[eventName]?.jsonArray
        // A missing event array is treated as having no reminder, so a fresh one is created below.
        if (existing != null && hasReminderHook(existing)) return false

        val updated = existing?.toMutableList() ?: mutableListOf()
        updated.add(buildJsonObject {
            // UserPromptSubmit passes null, so its entry carries no matcher key.
            if (matcher != null) put("matcher", matcher)
            putJsonArray("hooks") {
                addJsonObject {
                    put("type", "command")
                    put("command", command)
                    put("timeout", 5)
                }
            }
        })
        hooksObj[eventName] = JsonArray(updated)
        return true
    }

    /** True if any of [matchers] references a reminder command we previously wrote. */
    private fun hasReminderHook(matchers: JsonArray): Boolean = matchers.any { matcher ->
        val hooks = matcher.jsonObject["hooks"]?.jsonArray ?: return@any false
        hooks.any { hook ->
            hook.jsonObject["command"]?.jsonPrimitive?.contentOrNull?.contains(REMINDER_MARKER) == true
        }
    }

    /**
     * The command backgrounds the indexer with its output discarded, so the session is not held up
     * by indexing.
     */
    private fun createEmbarkSessionStartMatcher(): JsonObject = buildJsonObject {
        put("matcher", "startup|resume")
        putJsonArray("hooks") {
            addJsonObject {
                put("type", "command")
                put("command", HOOK_COMMAND)
                put("statusMessage", "embark: kicking off background index")
                put("timeout", 5)
            }
        }
    }

    /**
     * Enables the `codex_hooks` feature flag in the Codex `config.toml` by adding
     * `codex_hooks = true` under the `[features]` table. This is a hand-rolled
     * line-based TOML patcher; it preserves comments and adjacent whitespace and
     * won't disturb unrelated keys.
     *
     * Behaviour:
     *   - File missing or blank → writes a `[features]` table with the flag.
     *   - Key present but not `true` → that line is rewritten to `codex_hooks = true`.
     *   - `[features]` already present → adds `codex_hooks = true` as the first key
     *     under the header.
     *   - No `[features]` table → appends one at the end of the file.
     *
     * @return true if the file was modified, false if already configured.
     */
    fun enableHooksFeatureFlag(configTomlPath: Path): Boolean {
        val existing = if (Files.exists(configTomlPath)) configTomlPath.readText() else ""
        val lines = existing.lines()
        // Checked before anything else so a file that already has codex_hooks = true is never
        // rewritten, even if it also holds a second codex_hooks line with another value.
        if (lines.any { flagTrueRegex.matches(it) }) return false

        val newContent = when {
            // Every codex_hooks line anywhere in the file is rewritten, not just one under
            // [features]; indentation and trailing comments on those lines are dropped.
            lines.any { flagKeyRegex.matches(it) } -> {
                // Flag present but false (or malformed) — flip it.
                val updated = lines.joinToString("\n") { line ->
                    if (flagKeyRegex.matches(line)) "codex_hooks = true" else line
                }
                updated + "\n"
            }

            existing.isBlank() -> {
                "[features]\ncodex_hooks = true\n"
            }

            else -> {
                val mutableLines = lines.toMutableList()
                val featuresIdx = mutableLines.indexOfFirst { featuresHeaderRegex.matches(it) }
                if (featuresIdx >= 0) {
                    // Inserted directly after the header so it lands inside the first [features]
                    // table, ahead of any existing keys in it.
                    mutableLines.add(featuresIdx + 1, "codex_hooks = true")
                    mutableLines.joinToString("\n") + "\n"
                } else {
                    // Guarantees a newline before the blank separator line, so "a = 1" becomes "a
                    // = 1\n\n[features]\ncodex_hooks = true\n".
                    val prefix = if (existing.endsWith("\n")) existing else "$existing\n"
                    "$prefix\n[features]\ncodex_hooks = true\n"
                }
            }
        }

        configTomlPath.parent?.let { Files.createDirectories(it) }
        configTomlPath.writeText(newContent)
        return true
    }

    /**
     * Reverses [enableHooksFeatureFlag]: removes the `codex_hooks` line and, if it was the
     * only entry under `[features]`, drops the now-empty header as well. Other keys in the
     * table are left intact. The file is deleted if nothing but whitespace remains.
     *
     * @return true if the file was modified.
     */
    fun disableHooksFeatureFlag(configTomlPath: Path): Boolean {
        if (!Files.exists(configTomlPath)) return false
        val existing = configTomlPath.readText()
        // Returns false without writing when no codex_hooks line exists, so calling disable twice
        // is harmless.
        if (!existing.lines().any { flagKeyRegex.matches(it) }) return false

        val kept = existing.lines().filterNot { flagKeyRegex.matches(it) }.toMutableList()
        val featuresIdx = kept.indexOfFirst { featuresHeaderRegex.matches(it) }
        if (featuresIdx >= 0) {
            // Look ahead: if the next non-blank line is another section header (or EOF), the
            // table is now empty and safe to drop.
            val nextNonBlank = (featuresIdx + 1 until kept.size).firstOrNull { kept[it].isNotBlank() }
            // Only a section header or end of file after [features] counts as empty; a comment
            // line following the header keeps it, since it is neither blank nor starts with "[".
            val sectionIsEmpty = nextNonBlank == null || kept[nextNonBlank].trimStart().startsWith("[")
            if (sectionIsEmpty) kept.removeAt(featuresIdx)
        }

        // Runs of three or more newlines become one blank line, so removing the flag or header
        // leaves at most one empty line; trim also strips leading and trailing blank lines.
        val collapsed = kept.joinToString("\n").replace(Regex("\n{3,}"), "\n\n").trim()
        if (collapsed.isEmpty()) {
            // Deleting rather than writing an empty file means a config that held only our table
            // disappears entirely after disable.
            configTomlPath.toFile().delete()
        } else {
            configTomlPath.writeText(collapsed + "\n")
        }
        return true
    }

    private val flagTrueRegex = Regex("""^\s*codex_hooks\s*=\s*true\s*$""")
    private val flagKeyRegex = Regex("""^\s*codex_hooks\s*=.*$""")
    private val featuresHeaderRegex = Regex("""^\s*\[features]\s*$""")
}
