package ai.grazie.indexing.trajectory

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Resolves the shell command a Codex tool call actually ran.
 *
 * The command may be buried inside a JavaScript script as a `tools.<name>({ cmd|command: [...] })`
 * call (see [CodexJsToolCalls]), or carried directly in the input as `{ command: [...] }`,
 * `{ cmd: [...] }`, or a bare argv array / string.
 *
 * This object normalizes these shapes into plain shell command strings.
 */
object CodexToolInput {

    //noinspection SpellCheckingInspection
    /** Tool names whose input is interpreted as a shell command. */
    val SHELL_TOOL_NAMES: Set<String> = setOf(
        "Bash",
        "bash",
        "shell",
        "local_shell",
        "local_shell_call",
        "shell_command",
        "run_shell_command",
        "exec_command",
        "exec",
        "write_stdin",
        "wait",
    )

    /**
     * Order matters: "command" is checked before "cmd", so when both are present the value under
     * "command" wins.
     */
    private val COMMAND_KEYS = listOf("command", "cmd")

    // Keys under which a JSON object input may carry a script as a JSON string.
    //noinspection SpellCheckingInspection
    private val SCRIPT_KEYS = listOf("input", "script", "source", "code")

    /** True when [name] is one of [SHELL_TOOL_NAMES]. */
    fun isShellTool(name: String?): Boolean = name != null && name in SHELL_TOOL_NAMES

    /**
     * All shell commands a tool call ran, in order. For scripts this is every parsed call carrying a
     * command; for direct shell calls it is the single command. Empty when [toolName] is not a shell
     * tool or no command could be recovered. Array entries are joined argv tokens.
     *
     * The structured [toolInput] is tried first; [rawInput] is used when it yields nothing.
     */
    fun shellCommands(toolName: String?, toolInput: JsonElement?, rawInput: String? = null): List<String> {
        // Non-shell tools return nothing even when their input holds a command-looking field, so
        // edits and reads are never counted as commands.
        if (!isShellTool(toolName)) return emptyList()
        // Null means the structured input gave nothing usable, so rawInput is tried. An empty list
        // from a script also counts as a result and blocks that fallback.
        val structured: List<String>? =
            toolInput?.let { input ->
                when (input) {
                    is JsonObject -> {
                        // A command key, when present and non-blank, short-circuits the script
                        // keys. Only the first of "command"/"cmd" that yields text is used.
                        COMMAND_KEYS.mapNotNull { commandFrom(input[it]) }.firstOrNull()?.let { listOf(it) }
                            ?: SCRIPT_KEYS.firstNotNullOfOrNull { key ->
                                (input[key] as? JsonPrimitive)?.takeIf { it.isString }?.content?.let { commandsFromText(it) }
                            }
                    }
                    is JsonArray -> joinArgv(input)?.let { listOf(it) }
                    is JsonPrimitive -> if (input.isString) commandsFromText(input.content) else null
                    else -> null
                }
            }
        // rawInput is consulted only when the structured path produced null, never merged with it.
        return structured ?: rawInput?.let { commandsFromText(it) } ?: emptyList()
    }

    /** First shell command, or null -- the single-command accessor for call sites that need one. */
    fun firstShellCommand(toolName: String?, toolInput: JsonElement?, rawInput: String? = null): String? =
        shellCommands(toolName, toolInput, rawInput).firstOrNull()

    /**
     * Every shell command the JS [script] runs through its parsed tool calls, in order, or null when
     * [script] contains no tool call with arguments. Built on [CodexJsToolCalls]' shared parser.
     */
    fun scriptCommands(script: String): List<String>? {
        // Calls without arguments cannot carry a command, so they are dropped before the emptiness
        // check that triggers the raw-text fallback.
        val calls = CodexJsToolCalls.parse(script).filter { it.args != null }
        if (calls.isEmpty()) return null
        // A script with argument-bearing calls but no command keys yields an empty list, not null,
        // so commandsFromText will not fall back to the raw text.
        return calls.mapNotNull { call -> call.args?.let { args -> COMMAND_KEYS.firstNotNullOfOrNull { key -> commandFrom(args[key]) } } }
    }

    /**
     * The commands of the script in [text]. Fall back to the raw text only when the script has no
     * tool calls with arguments.
     */
    private fun commandsFromText(text: String): List<String>? = scriptCommands(text) ?: text.takeIf { it.isNotBlank() }?.let { listOf(it) }

    /**
     * String primitives only. Numbers, booleans and JSON null give null, as do blank strings.
     */
    private fun commandFrom(element: JsonElement?): String? = when (element) {
        is JsonArray -> joinArgv(element)
        is JsonPrimitive -> element.contentOrNull?.takeIf { element.isString && it.isNotBlank() }
        else -> null
    }

    /**
     * Non-string or null entries become empty tokens. For example, ["ls", null, "-a"] joins to "ls
     * -a" with a double space. An array that joins to blank text gives null.
     */
    private fun joinArgv(array: JsonArray): String? = array
        .joinToString(" ") { (it as? JsonPrimitive)?.contentOrNull.orEmpty() }
        .takeIf { it.isNotBlank() }
}
