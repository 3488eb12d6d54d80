package ai.grazie.indexing.code.cli.command.install

import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.exists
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
 * Manages Claude Code settings.json for hook configuration.
 */
object ClaudeSettingsManager {
    /**
     * The command contains "embark", so hasEmbarkHook finds hooks added from it and re-running
     * addHooksIfMissing adds no duplicates.
     */
    private const val HOOK_COMMAND = "embark index --silent"
    /**
     * Matching is a plain substring test on each hook command, so any user hook whose command
     * mentions "embark" also counts as ours and is removed by removeEmbarkHooks.
     */
    private const val EMBARK_MARKER = "embark"
    /**
     * Covers both the index hooks and the reminder hooks, so hasEmbarkHooks and removeEmbarkHooks
     * act on all four events.
     */
    private val EMBARK_HOOK_EVENTS = listOf("SessionStart", "SessionEnd", "PreToolUse", "UserPromptSubmit")

    /**
     * Read settings from file, returning empty settings if file doesn't exist. A file that is not a
     * JSON object is an error, so writing back never replaces the user's settings.
     */
    fun readSettings(settingsPath: Path): JsonObject {
        if (!settingsPath.exists()) {
            // A missing file is treated like "{}", so callers can merge hooks without a separate
            // create path.
            return JsonObject(emptyMap())
        }
        return try {
            // A valid JSON document that is not an object throws here too.
            Json.parseToJsonElement(settingsPath.readText()).jsonObject
        } catch (e: Exception) {
            error("Cannot parse $settingsPath: ${e.message?.lines()?.first()}")
        }
    }

    /**
     * Write settings to file.
     */
    fun writeSettings(settingsPath: Path, settings: JsonObject) {
        // Parent directories are created first, so a first install works before the config
        // directory exists.
        settingsPath.parent?.let { Files.createDirectories(it) }
        val json = Json { prettyPrint = true }
        settingsPath.writeText(json.encodeToString(JsonObject.serializer(), settings) + "\n")
    }

    /**
     * Check if Embark hooks are already configured for the given hook type.
     */
    fun hasEmbarkHook(matchers: JsonArray?): Boolean {
        if (matchers == null) return false
        return matchers.any { hook ->
            val hookObj = hook.jsonObject
            // Entries without a "hooks" array do not match, and neither do inner hooks without a
            // string "command".
            val innerHooks = hookObj["hooks"]?.jsonArray ?: return@any false
            innerHooks.any { innerHook ->
                val command = innerHook.jsonObject["command"]?.jsonPrimitive?.contentOrNull ?: return@any false
                command.contains(EMBARK_MARKER)
            }
        }
    }

    /**
     * Add Embark hooks to settings if not already present.
     * Returns the updated settings and a list of hook types that were added.
     */
    fun addHooksIfMissing(settings: JsonObject): Pair<JsonObject, List<String>> {
        val addedHooks = mutableListOf<String>()
        // Copies the existing event map, so other events and their entries are kept unchanged.
        val hooks = settings["hooks"]?.jsonObject?.toMutableMap() ?: mutableMapOf()

        // Add SessionStart and SessionEnd hooks
        for (hookType in listOf("SessionStart", "SessionEnd")) {
            val existingHooks = hooks[hookType]?.jsonArray
            // Entries are appended to any existing matchers, never replaced, so the user's own
            // hooks for the event stay in place.
            if (!hasEmbarkHook(existingHooks)) {
                val updatedHooks = existingHooks?.toMutableList() ?: mutableListOf()
                updatedHooks.add(createEmbarkHookMatcher())
                hooks[hookType] = JsonArray(updatedHooks)
                addedHooks.add(hookType)
            }
        }

        if (addedHooks.isEmpty()) {
            // Returns the same instance when nothing changed, which lets a caller check the added
            // list and skip writing.
            return settings to emptyList()
        }

        val updatedSettings = settings.toMutableMap()
        updatedSettings["hooks"] = JsonObject(hooks)
        return JsonObject(updatedSettings) to addedHooks
    }

    /**
     * Check if Embark hooks are installed in Claude settings.
     */
    fun hasEmbarkHooks(settings: JsonObject): Boolean {
        val hooks = settings["hooks"]?.jsonObject ?: return false
        return EMBARK_HOOK_EVENTS.any { hookType ->
            hasEmbarkHook(hooks[hookType]?.jsonArray)
        }
    }

    /**
     * Remove all Embark hooks from settings.
     * Returns the updated settings.
     */
    fun removeEmbarkHooks(settings: JsonObject): JsonObject {
        val hooks = settings["hooks"]?.jsonObject ?: return settings
        val updatedHooks = hooks.toMutableMap()

        for (hookType in EMBARK_HOOK_EVENTS) {
            val existingHooks = updatedHooks[hookType]?.jsonArray ?: continue
            val filtered = existingHooks.filter { hook ->
                val hookObj = hook.jsonObject
                // Entries with no "hooks" array are always kept.
                val innerHooks = hookObj["hooks"]?.jsonArray ?: return@filter true
                // Keep hook if it doesn't contain our marker
                !innerHooks.any { innerHook ->
                    val command = innerHook.jsonObject["command"]?.jsonPrimitive?.contentOrNull ?: return@any false
                    command.contains(EMBARK_MARKER)
                }
            }
            if (filtered.isEmpty()) {
                // An event left with no entries is removed, not written as an empty array.
                updatedHooks.remove(hookType)
            } else {
                updatedHooks[hookType] = JsonArray(filtered)
            }
        }

        val updatedSettings = settings.toMutableMap()
        if (updatedHooks.isEmpty()) {
            // "hooks" is dropped entirely once empty, so a settings file written only by
            // addHooksIfMissing returns to its earlier keys.
            updatedSettings.remove("hooks")
        } else {
            updatedSettings["hooks"] = JsonObject(updatedHooks)
        }
        return JsonObject(updatedSettings)
    }

    private fun createEmbarkHookMatcher(): JsonObject {
        return buildJsonObject {
            // An empty matcher string is written for these events.
            put("matcher", "")
            putJsonArray("hooks") {
                addJsonObject {
                    put("type", "command")
                    put("command", HOOK_COMMAND)
                    // Runs asynchronously, so indexing is not waited on at session start or end.
                    put("async", true)
                }
            }
        }
    }

    private const val PRE_TOOL_USE_MATCHER = "Bash|Grep"
    /**
     * The surrounding spaces match commands like "<binary> hook pre-tool-use" whatever binary path
     * is used; "embark index --silent" does not contain it, so index hooks do not block reminders.
     */
    private const val REMINDER_MARKER = " hook "

    /**
     * Add PreToolUse and UserPromptSubmit reminder hooks to settings.
     * Returns the updated settings and a list of hook types that were added.
     * Idempotent: skips an event that already has a hook whose command contains " hook ".
     */
    fun addReminderHooksIfMissing(settings: JsonObject, embarkBinary: String): Pair<JsonObject, List<String>> {
        val addedHooks = mutableListOf<String>()
        val hooks = settings["hooks"]?.jsonObject?.toMutableMap() ?: mutableMapOf()

        // With embarkBinary "/usr/bin/embark" this gives "/usr/bin/embark hook pre-tool-use". A
        // path containing spaces is quoted for the shell.
        val binary = if (' ' in embarkBinary) "'$embarkBinary'" else embarkBinary
        val preToolUseCommand = "$binary hook pre-tool-use"
        if (addReminderEntry(hooks, "PreToolUse", PRE_TOOL_USE_MATCHER, preToolUseCommand)) {
            addedHooks.add("PreToolUse")
        }

        val userPromptCommand = "$binary hook user-prompt-submit"
        // A null matcher means no "matcher" key is written for this event.
        if (addReminderEntry(hooks, "UserPromptSubmit", null, userPromptCommand)) {
            addedHooks.add("UserPromptSubmit")
        }

        if (addedHooks.isEmpty()) {
            return settings to emptyList()
        }

        val updated = settings.toMutableMap()
        updated["hooks"] = JsonObject(hooks)
        return JsonObject(updated) to addedHooks
    }

    private fun addReminderEntry(
        hooks: MutableMap<String, JsonElement>,
        eventName: String,
        matcher: String?,
        command: String,
    ): Boolean {
        val existing = hooks[eventName]?.jsonArray
        // The check applies to the whole event, so any existing reminder-style command, even one
        // from another binary, stops a second one being added.
        if (existing != null && hasReminderHook(existing)) return false

        val updated = existing?.toMutableList() ?: mutableListOf()
        updated.add(buildJsonObject {
            if (matcher != null) put("matcher", matcher)
            putJsonArray("hooks") {
                addJsonObject {
                    put("type", "command")
                    put("command", command)
                }
            }
        })
        hooks[eventName] = JsonArray(updated)
        return true
    }

    private fun hasReminderHook(hooks: JsonArray): Boolean {
        return hooks.any { hook ->
            val innerHooks = hook.jsonObject["hooks"]?.jsonArray ?: return@any false
            innerHooks.any { innerHook ->
                val command = innerHook.jsonObject["command"]?.jsonPrimitive?.contentOrNull
                command != null && command.contains(REMINDER_MARKER)
            }
        }
    }
}
