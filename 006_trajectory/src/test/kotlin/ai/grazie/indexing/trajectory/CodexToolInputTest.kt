/*
 * Tests CodexToolInput.shellCommands, which pulls shell command strings out of Codex tool inputs:
 * plain strings, argument arrays, or JavaScript calling tools.exec_command.
 */
package ai.grazie.indexing.trajectory

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlin.test.Test
import kotlin.test.assertEquals

class CodexToolInputTest {
    private fun obj(vararg kv: Pair<String, String>) = JsonObject(kv.associate { (k, v) -> k to JsonPrimitive(v) })

    @Test
    fun `extracts commands from a JavaScript-wrapped call`() {
        val script = """
            const r = await tools.exec_command({ cmd: "rg -n foo src" });
            await tools.exec_command({"cmd": ["ls", "-la"]});
            await tools.exec_command({ cmd: `git log -n ${'$'}{n}` });
        """.trimIndent()
        // An array cmd is joined with spaces; a template literal is kept verbatim, including ${n}.
        assertEquals(listOf("rg -n foo src", "ls -la", "git log -n \${n}"), CodexToolInput.shellCommands("exec", obj("input" to script)))
    }

    @Test
    fun `input shapes and fallbacks`() {
        val c = CodexToolInput
        assertEquals(emptyList(), c.shellCommands("apply_patch", obj("command" to "ls")))
        assertEquals(listOf("a"), c.shellCommands("shell", obj("cmd" to "b", "command" to "a")))
        assertEquals(listOf("echo hi"), c.shellCommands("shell", obj("command" to " ", "script" to "echo hi")))
        assertEquals(listOf("git status"), c.shellCommands("shell", JsonArray(listOf(JsonPrimitive("git"), JsonPrimitive("status")))))
        // rawInput is used only when the input yields nothing; an exec script without exec_command
        // gives an empty list instead.
        assertEquals(listOf("pwd"), c.shellCommands("shell", JsonObject(emptyMap()), rawInput = "pwd"))
        assertEquals(emptyList(), c.shellCommands("exec", JsonPrimitive("await tools.view_image({path: \"a.png\"})"), rawInput = "pwd"))
        // A trailing call cut off after its parenthesis is dropped.
        assertEquals(listOf("ls"), c.shellCommands("exec", obj("input" to "await tools.exec_command({cmd: \"ls\"}); tools.exec_command(")))   // cut off after `(`
    }
}
