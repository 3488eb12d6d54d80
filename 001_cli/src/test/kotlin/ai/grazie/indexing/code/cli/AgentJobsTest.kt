/*
 * End-to-end tests of setup-agent, remove-agent and hook, each run as a fresh JVM whose home is a
 * temporary folder prepared with empty agent folders and `proj` as the working directory. After
 * each run the tests read the files the CLI wrote, as text or JSON. Helpers flatten the hook
 * commands registered for an event and pick the embark entry out of an MCP file. The tests cover
 * user and project scope, the interactive prompts, served prompt files, idempotent reruns, removal
 * that keeps foreign entries, refusals that write nothing, and the hook's reply format and
 * per-session rate limit.
 */
package ai.grazie.indexing.code.cli

import ai.grazie.indexing.code.cli.command.DEFAULT_PRE_TOOL_USE_MESSAGE
import ai.grazie.indexing.code.cli.command.DEFAULT_USER_PROMPT_SUBMIT_MESSAGE
import ai.grazie.indexing.stubs.server.startStubServer
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.isRegularFile
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.io.TempDir

/** setup-agent, remove-agent and hook on agent folders under a temporary home, with `proj` as the working directory. */
class AgentJobsTest {
    @TempDir
    lateinit var home: Path

    /**
     * Runs before each test, so every test starts with the four agent folders and proj present and
     * empty.
     */
    @BeforeEach
    fun agentFolders() = listOf(".claude", ".codex", ".junie", ".gemini", "proj").forEach { home.resolve(it).createDirectories() }

    /**
     * Every run uses proj as its working directory, which is where project scope writes.
     */
    private fun run(vararg args: String, stdin: String? = null) = runEmbark(home, *args, stdin = stdin, cwd = home.resolve("proj"))

    /**
     * Fails with the child's stderr as the message when the exit code is not 0; otherwise returns
     * stdout.
     */
    private fun ok(vararg args: String, stdin: String? = null): String =
        run(*args, stdin = stdin).also { assertEquals(0, it.exitCode, it.stderr) }.stdout

    private fun text(path: String) = home.resolve(path).readText()
    private fun json(path: String) = Json.parseToJsonElement(text(path)).jsonObject
    private fun write(path: String, content: String) = home.resolve(path).apply { parent.createDirectories() }.writeText(content)
    private fun exists(path: String) = home.resolve(path).exists()

    /**
     * Hook files group commands by event, then by matcher, each with its own hooks list; this
     * flattens every command string for one event in order, and throws if the file has no hooks or
     * no such event.
     */
    private fun commands(path: String, event: String): List<String> =
        json(path)["hooks"]!!.jsonObject[event]!!.jsonArray.flatMap { matcher ->
            matcher.jsonObject["hooks"]!!.jsonArray.map { it.jsonObject["command"]!!.jsonPrimitive.content }
        }

    /**
     * Null when the file has no mcpServers object or no embark key, which the removal checks rely
     * on.
     */
    private fun mcpEntry(path: String) = json(path)["mcpServers"]?.jsonObject?.get("embark")
    /**
     * The entry expected wherever the server is registered by writing the MCP file directly.
     */
    private val stdioEntry = Json.parseToJsonElement("""{"type":"stdio","command":"embark","args":["mcp"]}""")

    /**
     * The expected instruction text: the bundled resource, trimmed, between the start and end
     * markers.
     */
    private fun block(resource: String) =
        "<!-- embark-instructions-start -->\n${javaClass.getResource(resource)!!.readText().trim()}\n<!-- embark-instructions-end -->"

    /** The reminder hooks run the installed binary, `$HOME/.embark/bin/embark_binary`; without one they are skipped. */
    private fun installBinary(): String = home.resolve(".embark/bin/embark_binary").apply {
        parent.createDirectories()
        writeText("#!/bin/sh\n")
        // Made executable so the reminder hooks find a runnable binary at this path.
        toFile().setExecutable(true)
    }.toString()

    /**
     * Every component flag plus the aggressive instructions and reminder hooks; spread after
     * --agent to request a full non-interactive setup.
     */
    private val all = arrayOf("--non-interactive", "--skills", "--hooks", "--instructions", "--mcp", "--aggressive", "--experimental-hooks")

    @Test
    fun `setup-agent claude at user and project scope`() {
        val bin = installBinary()
        val out = ok("setup-agent", "--agent", "claude", *all)
        assertContains(out, "Hooks installed: SessionStart, SessionEnd, reminder:PreToolUse, reminder:UserPromptSubmit")
        assertEquals(javaClass.getResource("/skills/embark-search/SKILL.md")!!.readText(), text(".claude/skills/embark-search/SKILL.md"))
        assertFalse(exists(".claude/skills/embark-find-repositories"))   // experimental skill: only with --experimental-skills
        assertEquals(block("/instructions/embark-instructions-mcp-aggressive.md"), text(".claude/CLAUDE.md"))
        for (event in listOf("SessionStart", "SessionEnd")) assertEquals(listOf("embark index --silent"), commands(".claude/settings.json", event))
        assertEquals(listOf("$bin hook pre-tool-use"), commands(".claude/settings.json", "PreToolUse"))
        assertEquals(listOf("$bin hook user-prompt-submit"), commands(".claude/settings.json", "UserPromptSubmit"))
        assertEquals(stdioEntry, mcpEntry(".claude/mcp.json"))   // no `claude` program: the file fallback

        // The same flags at project scope write under proj: skills and settings in proj/.claude,
        // instructions in proj/CLAUDE.md and the server in proj/.mcp.json.
        ok("setup-agent", "--agent", "claude", "--scope", "project", *all)
        assertTrue(exists("proj/.claude/skills/embark-search/SKILL.md"))
        assertEquals(block("/instructions/embark-instructions-mcp-aggressive.md"), text("proj/CLAUDE.md"))
        assertEquals(listOf("embark index --silent"), commands("proj/.claude/settings.json", "SessionEnd"))
        assertEquals(stdioEntry, mcpEntry("proj/.mcp.json"))
    }

    @Test
    fun `setup-agent codex writes hooks json and the feature flag`() {
        val bin = installBinary()
        write(".codex/config.toml", "model = \"o3\"\n")
        val out = ok("setup-agent", "--agent", "codex", *all)
        assertContains(out, "Hooks installed: SessionStart, codex_hooks, reminder:PreToolUse, reminder:UserPromptSubmit")
        // For codex, SessionStart runs the index in the background through sh -c with its output
        // discarded, unlike the plain command written for claude.
        assertEquals(listOf("sh -c 'embark index --silent >/dev/null 2>&1 &'"), commands(".codex/hooks.json", "SessionStart"))
        assertEquals(listOf("$bin hook pre-tool-use --agent codex"), commands(".codex/hooks.json", "PreToolUse"))
        assertEquals(listOf("$bin hook user-prompt-submit --agent codex"), commands(".codex/hooks.json", "UserPromptSubmit"))
        // The existing model line is kept and the feature table appended after one blank line.
        assertEquals("model = \"o3\"\n\n[features]\ncodex_hooks = true\n", text(".codex/config.toml"))
        // Skills for this agent go to .agents under home, not under .codex.
        assertTrue(exists(".agents/skills/embark-search/SKILL.md"))
        assertEquals(block("/instructions/embark-instructions-mcp-aggressive.md"), text(".codex/AGENTS.md"))
        assertEquals(stdioEntry, mcpEntry(".codex/.mcp.json"))
    }

    @Test
    fun `setup-agent junie installs skills, instructions and MCP but no hooks`() {
        // --experimental-skills adds the second skill; the hook flags inside all are reported as
        // skipped.
        val out = ok("setup-agent", "--agent", "junie", "--experimental-skills", *all)
        assertContains(out, "Experimental reminder hooks support Claude/Codex only; skipped for Junie CLI")
        assertContains(out, "Skills installed: embark-search, embark-find-repositories")
        assertEquals(block("/instructions/embark-instructions-mcp-aggressive.md"), text(".junie/AGENTS.md"))
        assertEquals(stdioEntry, mcpEntry(".junie/mcp/mcp.json"))
    }

    @Test
    fun `interactive setup-agent answers its questions on stdin`() {
        // project scope, instructions yes, MCP yes; Claude yes, Codex, Gemini and Junie no
        val out = ok("setup-agent", stdin = "2\ny\ny\ny\nn\nn\nn\n")
        // Each offered agent is listed and each declined one reported; one accepted agent gives
        // the count 1.
        listOf("  - Claude Code", "  - OpenAI Codex", "  - Gemini CLI", "  - Junie CLI", "Skipping OpenAI Codex",
            "Successfully set up Embark for 1 agent(s).").forEach { assertContains(out, it) }
        assertTrue(exists("proj/.claude/skills/embark-search/SKILL.md"))
        // Answering no to the aggressive flag's absence yields the plain MCP instructions, not the
        // aggressive ones.
        assertEquals(block("/instructions/embark-instructions-mcp.md"), text("proj/CLAUDE.md"))
        assertEquals(listOf("embark index --silent"), commands("proj/.claude/settings.json", "SessionStart"))
        assertEquals(stdioEntry, mcpEntry("proj/.mcp.json"))
        assertFalse(exists("proj/.codex") || exists("proj/.agents") || exists("proj/.junie"))
        // user scope, reminder hooks: instructions no, MCP no; Claude no, Codex yes, Gemini and Junie no
        val bin = installBinary()
        // With --scope and --hooks given on the command line, fewer questions are asked, so six
        // answers suffice here.
        ok("setup-agent", "--scope", "user", "--hooks", "--experimental-hooks", stdin = "n\nn\nn\ny\nn\nn\n")
        assertEquals(listOf("$bin hook pre-tool-use --agent codex"), commands(".codex/hooks.json", "PreToolUse"))
    }

    @Test
    fun `setup-agent with prompts-location installs the served prompt files`() {
        write("served/skills/embark-search/SKILL.md", "served skill\n")
        write("served/skills/embark-search/SKILL.claude.md", "served skill for claude\n")
        write("served/instructions/embark-instructions.md", "served instructions\n")
        write("served/hooks/pre-tool-use.txt", "served reminder\n")
        // Port 0 gives a free port; the server serves the served folder as the prompts location.
        val server = startStubServer(0, home.resolve("served"))
        try {
            val location = "http://127.0.0.1:${server.address.port}/"
            val out = ok("setup-agent", "--agent", "claude", "--skills", "--instructions", "--prompts-location", location)
            assertContains(out, "Saved prompts-location: $location")
            // 4 files: both skill variants, the instructions and the pre-tool-use reminder, copied
            // under .embark/prompts.
            assertContains(out, "Downloaded 4 prompt files to ${home.resolve(".embark/prompts")}")
            assertEquals(location, json(".embark/config.json")["promptsLocation"]!!.jsonPrimitive.content)
            // For claude the SKILL.claude.md variant is installed in place of SKILL.md.
            assertEquals("served skill for claude\n", text(".claude/skills/embark-search/SKILL.md"))
            assertContains(text(".claude/CLAUDE.md"), "start -->\nserved instructions\n<!--")
            ok("setup-agent", "--agent", "codex", "--skills")   // the saved location is used again
            // codex, with no variant of its own, gets the generic SKILL.md.
            assertEquals("served skill\n", text(".agents/skills/embark-search/SKILL.md"))
            val hook = ok("hook", "pre-tool-use", stdin = """{"session_id":"p","tool_name":"Grep"}""")
            // The hook reply carries the served reminder text rather than the built-in one.
            assertEquals("""{"hookSpecificOutput":{"hookEventName":"PreToolUse","additionalContext":"served reminder"}}""", hook.trim())
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun `remove-agent removes each component alone and all together`() {
        installBinary()
        ok("setup-agent", "--agent", "claude", *all)
        // Removing hooks alone leaves an empty settings object and the skills still in place.
        assertEquals("Removing Embark from Claude Code...\nDone: Hooks removed\n", ok("remove-agent", "--agent", "claude", "--hooks"))
        assertEquals(JsonObject(emptyMap()), json(".claude/settings.json"))
        assertTrue(exists(".claude/skills/embark-search/SKILL.md"))
        assertContains(ok("remove-agent", "--agent", "claude", "--skills"), "Done: Skills removed\n")
        assertFalse(exists(".claude/skills"))
        assertTrue(exists(".claude/CLAUDE.md"))
        assertContains(ok("remove-agent", "--agent", "claude", "--instructions"), "Done: Instructions removed\n")
        assertFalse(exists(".claude/CLAUDE.md"))
        assertEquals(stdioEntry, mcpEntry(".claude/mcp.json"))
        assertContains(ok("remove-agent", "--agent", "claude", "--mcp"), "Done: MCP server removed\n")
        assertNull(mcpEntry(".claude/mcp.json"))

        ok("setup-agent", "--agent", "codex", *all)
        ok("setup-agent", "--agent", "junie", "--scope", "project", *all)
        // With --non-interactive and no component flags, all four components are removed.
        assertContains(ok("remove-agent", "--agent", "codex", "--non-interactive"),
            "Done: Hooks removed. Skills removed. Instructions removed. MCP server removed\n")
        // The hooks file stays as an empty object while config.toml, the skills and the
        // instructions are gone.
        assertEquals(JsonObject(emptyMap()), json(".codex/hooks.json"))
        assertFalse(exists(".codex/config.toml") || exists(".agents/skills") || exists(".codex/AGENTS.md"))
        assertNull(mcpEntry(".codex/.mcp.json"))
        // The junie report lists no hooks, since that agent never had any installed.
        assertContains(ok("remove-agent", "--agent", "junie", "--scope", "project"), "Done: Skills removed. Instructions removed. MCP server removed\n")
        assertFalse(exists("proj/.junie/skills") || exists("proj/AGENTS.md"))
        assertNull(mcpEntry("proj/.junie/mcp/mcp.json"))
    }

    @Test
    fun `hook prints one JSON line with the reminder for claude and codex`() {
        // Each call must print a single JSON object, parsed after trimming the trailing newline.
        fun hook(vararg args: String, payload: String) = Json.parseToJsonElement(ok("hook", *args, stdin = payload).trim()).jsonObject
        // A Bash command piping into grep gets a reminder, while the plain ls -la at the end of
        // the file gets none.
        val grep = """{"session_id":"s","tool_name":"Bash","tool_input":{"command":"ls src | grep Cart"}}"""
        val prompt = """{"session_id":"s","prompt":"fix the cart"}"""
        fun specific(event: String, message: String) =
            Json.parseToJsonElement("""{"hookSpecificOutput":{"hookEventName":"$event","additionalContext":${JsonPrimitive(message)}}}""")
        assertEquals(specific("PreToolUse", DEFAULT_PRE_TOOL_USE_MESSAGE), hook("pre-tool-use", payload = grep))
        assertEquals(specific("UserPromptSubmit", DEFAULT_USER_PROMPT_SUBMIT_MESSAGE), hook("user-prompt-submit", payload = prompt))
        // For codex, pre-tool-use answers with systemMessage instead of hookSpecificOutput, while
        // user-prompt-submit keeps the shared form.
        assertEquals(Json.parseToJsonElement("""{"systemMessage":${JsonPrimitive(DEFAULT_PRE_TOOL_USE_MESSAGE)}}"""),
            hook("pre-tool-use", "--agent", "codex", payload = """{"session_id":"s","tool_name":"rg"}"""))
        assertEquals(specific("UserPromptSubmit", DEFAULT_USER_PROMPT_SUBMIT_MESSAGE), hook("user-prompt-submit", "--agent", "codex", payload = prompt))
    }

    @Test
    fun `setup-agent and remove-agent refuse non-interactive without agent and generic without project scope`() {
        for (command in listOf("setup-agent", "remove-agent")) {
            // Each pair is the arguments and the exact stderr expected for both commands.
            for ((args, error) in listOf(listOf("--non-interactive") to "Error: --non-interactive requires --agent",
                listOf("--agent", "generic") to "Error: generic agent only supports project scope (use --scope project)")) {
                val result = run(command, *args.toTypedArray())
                assertEquals(1, result.exitCode)
                assertEquals(error, result.stderr.trim())
            }
        }
        // Refusals happen before any write: no regular file exists anywhere under home afterwards.
        assertEquals(emptyList(), Files.walk(home).filter { it.isRegularFile() }.toList())
    }

    @Test
    fun `setup-agent leaves a settings, hooks or MCP file it cannot parse as it is`() {
        for ((args, file) in listOf(listOf("claude", "--hooks") to ".claude/settings.json", listOf("codex", "--hooks") to ".codex/hooks.json",
            listOf("claude", "--mcp") to ".claude/mcp.json")) {
            // JSON with a comment and a trailing comma, which the parser rejects; the run must
            // exit 1 and leave the file unchanged.
            val content = "{\n  // mine\n  \"model\": \"opus\",\n}\n"
            write(file, content)
            val result = run("setup-agent", "--agent", *args.toTypedArray())
            assertEquals(1, result.exitCode)
            assertContains(result.stderr, "Cannot parse ${home.resolve(file)}")
            assertEquals(content, text(file))
        }
    }

    private fun agentFiles(): Map<Path, String> =
        Files.walk(home).filter { it.isRegularFile() && !it.startsWith(home.resolve(".embark")) }.toList().associateWith { it.readText() }

    @Test
    fun `a second setup-agent run changes nothing`() {
        installBinary()
        val runs = listOf(listOf("--agent", "claude"), listOf("--agent", "claude", "--scope", "project"), listOf("--agent", "codex"),
            listOf("--agent", "junie"))
        // Every setup runs once before the snapshot is taken.
        runs.forEach { ok("setup-agent", *it.toTypedArray(), *all) }
        val first = agentFiles()
        val again = ok("setup-agent", "--agent", "codex", *all)
        // The rerun reports each component as already present rather than writing it again.
        assertContains(again, "Success: Hooks already installed. Reminder hooks already installed. Skills already installed in")
        assertContains(again, "MCP server already registered")
        // Repeating every setup must leave each agent file equal to the snapshot.
        runs.forEach { ok("setup-agent", *it.toTypedArray(), *all) }
        assertEquals(first, agentFiles())
    }

    @Test
    fun `remove-agent keeps what setup-agent did not write`() {
        installBinary()
        // Settings with a user SessionStart command and a PreToolUse hook on another matcher, next
        // to which setup-agent adds its own.
        val settings = """{"model":"opus","hooks":{"SessionStart":[{"matcher":"","hooks":[{"type":"command","command":"echo hi"}]}],
            "PreToolUse":[{"matcher":"Edit","hooks":[{"type":"command","command":"lint"}]}]}}"""
        write(".claude/settings.json", settings)
        write(".claude/mcp.json", """{"mcpServers":{"other":{"command":"x"}}}""")
        write(".claude/CLAUDE.md", "# My notes\n")
        write(".claude/skills/mine/SKILL.md", "mine\n")
        write(".codex/config.toml", "model = \"o3\"\n")
        ok("setup-agent", "--agent", "claude", *all)
        ok("setup-agent", "--agent", "codex", *all)
        ok("remove-agent", "--agent", "claude")
        ok("remove-agent", "--agent", "codex")
        // After setup and removal, the user's hooks and model key read back exactly as written.
        assertEquals(Json.parseToJsonElement(settings), json(".claude/settings.json"))
        assertEquals(Json.parseToJsonElement("""{"mcpServers":{"other":{"command":"x"}}}"""), json(".claude/mcp.json"))
        // The user's notes survive with their trailing newline gone.
        assertEquals("# My notes", text(".claude/CLAUDE.md"))
        assertEquals(listOf("mine"), home.resolve(".claude/skills").toFile().list()!!.toList())
        // config.toml is restored to its single user line.
        assertEquals("model = \"o3\"\n", text(".codex/config.toml"))
    }

    @Test
    fun `hook reminds at most five times per session in ten minutes and ignores other input`() {
        // Stamps are seconds since the epoch, one per line in each session's log.
        val now = System.currentTimeMillis() / 1000
        // Four stamps a minute old: the next reminder is the fifth and is shown, and the call
        // after that prints nothing.
        write(".embark/hooks/reminders-a.log", List(4) { "${now - 60}\n" }.joinToString(""))
        // With 601 > 600 seconds, all five stamps of session b are out of the window.
        write(".embark/hooks/reminders-b.log", List(5) { "${now - 601}\n" }.joinToString(""))   // out of the window
        fun hook(session: String) = ok("hook", "pre-tool-use", stdin = """{"session_id":"$session","tool_name":"Grep"}""")
        assertContains(hook("a"), "PreToolUse")
        assertEquals("", hook("a"))
        assertEquals(5, text(".embark/hooks/reminders-a.log").lines().count { it.isNotBlank() })
        assertContains(hook("b"), "PreToolUse")
        // Session b's log is rewritten with only the new stamp.
        assertEquals(1, text(".embark/hooks/reminders-b.log").lines().count { it.isNotBlank() })   // old stamps dropped
        // A command without a search tool, empty input, blank input and text that is not JSON each
        // give exit 0 and no output.
        for ((event, payload) in listOf("pre-tool-use" to """{"session_id":"c","tool_name":"Bash","tool_input":{"command":"ls -la"}}""",
            "pre-tool-use" to "", "user-prompt-submit" to "  \n", "user-prompt-submit" to "not json")) {
            assertEquals("", ok("hook", event, stdin = payload))
        }
    }
}
