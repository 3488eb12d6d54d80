/*
 * Runs the embark program against a temporary home and checks its printed text and exit codes for
 * version and help, the config store, usage statistics read from per-day JSON files, and metrics
 * read from agent session logs. Each test writes its own input under the JUnit temp directory, so
 * nothing carries over between tests. writeStats and writeSessions build fixed event sets, and the
 * assertions recompute sums, averages and orderings from them. ok runs one command and fails the
 * test on a nonzero exit.
 */
package ai.grazie.indexing.code.cli

import java.nio.file.Path
import java.time.LocalDate
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import org.junit.jupiter.api.io.TempDir

/** The jobs that need no server: version, config, stats and metrics, on files written here. */
class LocalJobsTest {
    /**
     * JUnit makes a fresh directory for each test, and it is passed to runEmbark as the program's
     * home, so .embark and the agent folders live under it.
     */
    @TempDir
    lateinit var home: Path

    /**
     * Returns stdout only, and a nonzero exit fails the test with stderr as the message; tests
     * that expect a failure exit call runEmbark directly.
     */
    private fun ok(vararg args: String): String =
        runEmbark(home, *args).also { assertEquals(0, it.exitCode, it.stderr) }.stdout

    /**
     * Creates any missing parent directories, strips the raw string's common indent and ends the
     * file with one newline, so each JSONL record keeps its own line.
     */
    private fun write(path: String, text: String) =
        home.resolve(path).apply { parent.createDirectories() }.writeText(text.trimIndent() + "\n")

    @Test
    fun `version and help`() {
        // The expected version is read from the classpath root through EmbarkRun's class; the !!
        // fails the test if the resource is absent.
        val version = EmbarkRun::class.java.getResource("/version.txt")!!.readText().trim()
        assertEquals("embark version $version", ok("--version").trim())
        val help = ok("--help")
        // Each command must start a line indented by two spaces and be followed by a space, so a
        // name that only appears inside another line's text does not count.
        listOf("login", "logout", "index", "search", "find-repositories", "status", "stats", "mcp", "setup-agent",
            "remove-agent", "upgrade", "doctor").forEach { assertContains(help, Regex("\n  $it ")) }
    }

    @Test
    fun `config set, get and list`() {
        assertEquals("Configuration updated: limit = 7", ok("config", "set", "limit", "7").trim())
        // The key is given with an underscore and the value as on; the list below shows it as
        // ff-multi-repo: enabled.
        ok("config", "set", "ff_multi_repo", "on")
        assertEquals("7", ok("config", "get", "limit").trim())
        val list = ok("config", "list").lines()
        // A key that was never set is listed as not set rather than left out.
        listOf("limit: 7", "reranker: not set", "ff-multi-repo: enabled").forEach { assertContains(list, it) }
    }

    @Test
    fun `config refuses an unknown key and a bad value and saves nothing`() {
        // Both refusals still exit 0, since ok asserts that, and they print their message on
        // stdout.
        assertEquals("Invalid value for limit: x (must be an integer)", ok("config", "set", "limit", "x").trim())
        assertEquals("Unknown configuration key: colour", ok("config", "set", "colour", "red").trim())
        assertEquals("Unknown configuration key: colour", ok("config", "get", "colour").trim())
        assertFalse(home.resolve(".embark/config.json").exists())
    }

    /**
     * Writes one fixed older day file and one file for today, each named by its date, and returns
     * today's date. The older day has a successful 400 ms search with 2 estimated tokens and a
     * 120000 ms indexing. Today has a failed 200 ms search with 1 token and one error event.
     */
    private fun writeStats(): String {
        val today = LocalDate.now().toString()
        write(".embark/stats/2025-03-10.json", """{"date":"2025-03-10","events":[
            {"type":"search","id":"s1","timestamp":"2025-03-10T09:00:00Z","clientType":"CLI","eventType":"semantic","query":"config","queryLengthChars":6,"estimatedTokens":2,"repositoryUrls":["https://github.com/o/r.git"],"durationMs":400,"success":true},
            {"type":"indexing","id":"i1","timestamp":"2025-03-10T09:10:00Z","clientType":"CLI","eventType":"remote","repositoryUrl":"https://github.com/o/r.git","durationMs":120000,"success":true}]}""")
        write(".embark/stats/$today.json", """{"date":"$today","events":[
            {"type":"search","id":"s2","timestamp":"${today}T00:00:01Z","clientType":"MCP","eventType":"semantic","query":"stats","queryLengthChars":5,"estimatedTokens":1,"repositoryUrls":["https://github.com/o/r.git"],"durationMs":200,"statusCode":404,"success":false,"errorMessage":"Index not found"},
            {"type":"error","id":"e1","timestamp":"${today}T00:00:02Z","clientType":"CLI","eventType":"error","errorMessage":"Authentication failed","source":"login"}]}""")
        return today
    }

    @Test
    fun `stats sums the day files of the window`() {
        val today = writeStats()
        val recent = ok("stats")   // last 10 days: today's file only
        listOf("Total Searches:      1", "Avg Search Duration: 200ms", "Total Indexings:     0", "Avg Index Duration:  N/A",
            "Tip: pass --errors").forEach { assertContains(recent, it) }
        assertFalse("Errors:" in recent)
        // --days 0 takes both files: searches 1 + 1 = 2, average (400 + 200) / 2 = 300 ms, one
        // indexing of 120000 ms, 2 errors (the failed search and the error event), and 2 + 1 = 3
        // tokens.
        val all = Json.parseToJsonElement(ok("stats", "--days", "0", "--json-output")).jsonObject
        assertEquals(listOf(2, 300, 1, 120000, 2, 3), listOf("totalSearches", "avgSearchDurationMs", "totalIndexings",
            "avgIndexDurationMs", "totalErrors", "estimatedTokens").map { all[it]!!.jsonPrimitive.int })
        // perDay lists the newer day first.
        assertEquals(listOf(today, "2025-03-10"), all["perDay"]!!.jsonArray.map { it.jsonObject["date"]!!.jsonPrimitive.content })
        val repo = all["perRepo"]!!.jsonArray.single().jsonObject
        // Both files name the same repository URL, so perRepo has a single entry holding the two
        // searches and the one indexing.
        assertEquals(listOf(2L, 1L), listOf("searches", "indexings").map { repo[it]!!.jsonPrimitive.long })
    }

    @Test
    fun `stats --errors counts failures per day and lists them newest first`() {
        val today = writeStats()
        // Lines are trimmed so the column padding in front of each row does not affect the match.
        val out = ok("stats", "--days", "0", "--errors").lines().map { it.trim() }
        assertContains(out, "Errors:              2")
        // The day rows match searches, indexings, errors and average search time: today has 1, 0,
        // 2 and 200ms, and the older day has 1, 1, 0 and 400ms.
        assertContains(out, "$today         1         0       2  200ms")
        assertContains(out, "2025-03-10         1         1       0  400ms")
        // Newest first, the error event at 00:00:02 comes before the failed search at 00:00:01.
        // The search has no source field, yet it is shown with source search.
        assertEquals(listOf("[$today 00:00:02] Authentication failed (source: login)", "[$today 00:00:01] Index not found (source: search)"),
            out.dropWhile { !it.startsWith("--- Recent Errors (last 2)") }.drop(1).filter { it.isNotEmpty() })
    }

    /** Claude (Embark CLI + MCP, a failed edit), Codex (rg + patch, no Embark) and Junie (Embark CLI + edit) sessions. */
    private fun writeSessions() {
        // The project folder is home's path with every / and . turned into -, followed by
        // -Projects-demo. A home of /tmp/j.1 gives -tmp-j-1-Projects-demo.
        val claude = ".claude/projects/" + home.toString().replace('/', '-').replace('.', '-') + "-Projects-demo"
        write("$claude/c1a2b3c4-0000-4000-8000-000000000001.jsonl", """
            {"type":"progress","timestamp":"2025-06-01T10:00:00Z","cwd":"/w/demo","gitBranch":"main","data":{"hookEvent":"SessionStart","command":"embark hook session-start"}}
            {"type":"user","timestamp":"2025-06-01T10:00:01Z","message":{"content":"Where is login handled?"}}
            {"type":"assistant","timestamp":"2025-06-01T10:00:02Z","message":{"id":"m1","usage":{"input_tokens":1000,"output_tokens":100},"content":[{"type":"tool_use","id":"t1","name":"Bash","input":{"command":"embark search login"}}]}}
            {"type":"user","timestamp":"2025-06-01T10:00:06Z","message":{"content":[{"type":"tool_result","tool_use_id":"t1"}]}}
            {"type":"assistant","timestamp":"2025-06-01T10:00:07Z","message":{"id":"m2","usage":{"input_tokens":500,"output_tokens":50},"content":[{"type":"tool_use","id":"t2","name":"mcp__embark__code_search","input":{"query":"login"}}]}}
            {"type":"user","timestamp":"2025-06-01T10:00:09Z","message":{"content":[{"type":"tool_result","tool_use_id":"t2"}]}}
            {"type":"assistant","timestamp":"2025-06-01T10:00:10Z","message":{"id":"m3","usage":{"input_tokens":300,"output_tokens":200},"content":[{"type":"tool_use","id":"t3","name":"Edit","input":{"file_path":"/w/demo/Login.kt"}}]}}
            {"type":"user","timestamp":"2025-06-01T10:00:11Z","message":{"content":[{"type":"tool_result","tool_use_id":"t3","is_error":true}]}}""")
        // This agent makes one rg shell call lasting 1 s and one patch lasting 1 s. Its last
        // token_count record holds 3000 input, 1000 cached input and 400 output tokens.
        write(".codex/sessions/2025/06/02/rollout-2025-06-02T09-00-00-c1b2.jsonl", """
            {"timestamp":"2025-06-02T09:00:00Z","type":"session_meta","payload":{"id":"c1b2c3d4-0000-7000-8000-000000000002","cwd":"/w/shop"}}
            {"timestamp":"2025-06-02T09:00:01Z","type":"response_item","payload":{"type":"message","role":"user","content":[{"type":"input_text","text":"Fix the cart total"}]}}
            {"timestamp":"2025-06-02T09:00:02Z","type":"response_item","payload":{"type":"function_call","name":"shell","arguments":"{\"command\":[\"rg\",\"-n\",\"total\",\"src\"]}","call_id":"a1"}}
            {"timestamp":"2025-06-02T09:00:03Z","type":"response_item","payload":{"type":"function_call_output","call_id":"a1","output":"{\"metadata\":{\"exit_code\":0}}"}}
            {"timestamp":"2025-06-02T09:00:05Z","type":"response_item","payload":{"type":"custom_tool_call","call_id":"a2","name":"apply_patch","input":"*** Update File: src/Cart.kt\n"}}
            {"timestamp":"2025-06-02T09:00:06Z","type":"response_item","payload":{"type":"custom_tool_call_output","call_id":"a2"}}
            {"timestamp":"2025-06-02T09:00:07Z","type":"event_msg","payload":{"type":"token_count","info":{"total_token_usage":{"input_tokens":3000,"cached_input_tokens":1000,"output_tokens":400}}}}""")
        // The index line maps the session id to its project directory, and the events are kept in
        // a folder named by that id.
        write(".junie/sessions/index.jsonl", """{"sessionId":"session-0001","projectDir":"/w/app"}""")
        write(".junie/sessions/session-0001/events.jsonl", """
            {"timestamp":"2025-06-03T08:00:00Z","type":"user_prompt","text":"Fix the redirect"}
            {"timestamp":"2025-06-03T08:00:01Z","type":"action","id":"a1","name":"action_bash","command":"embark search redirect"}
            {"timestamp":"2025-06-03T08:00:04Z","type":"action_result","id":"a1","isError":false}
            {"timestamp":"2025-06-03T08:00:05Z","type":"action","id":"a2","name":"action_search_replace","path":"src/Nav.kt"}
            {"timestamp":"2025-06-03T08:00:06Z","type":"action_result","id":"a2"}
            {"timestamp":"2025-06-03T08:00:07Z","type":"token_usage","input":900,"output":100}""")
    }

    /**
     * Thresholds of 0 keep every session; each written session has at most three tool calls.
     */
    private val all = arrayOf("--min-tool-calls", "0", "--min-embark-sessions", "0")

    @Test
    fun `metrics overview of the three agents`() {
        writeSessions()
        val plain = ok("metrics", *all)
        // Cumulative time adds each session's span from its first to its last timestamp: 11 s + 7
        // s + 7 s = 25 s. The Embark calls are the two embark search shell calls (cli) and the one
        // code_search tool call (mcp). The session with none counts as not available: 1 of 3 is
        // 33%.
        listOf("Agents:              Claude Code: 1, Codex: 1, Junie: 1", "Projects:            3",
            "Sessions:            3  (with Embark: 2)", "Cumulative session:  25s", "Embark calls:        3  (mcp 1, cli 2)",
            "Not available:               1  (33%)", "Used (any call):             2").forEach { assertContains(plain, it) }
        // Without -v the per-tool breakdown is not printed.
        assertFalse("Exploring by tool" in plain)
        // Columns are split on runs of two or more spaces, so single spaces inside a cell stay
        // together.
        val verbose = ok("metrics", "overview", "-v", *all).lines().map { it.trim().split(Regex(" {2,}")) }
        assertContains(verbose, listOf("bash: embark", "2", "7s", "3s"))   // 4s (Claude) + 3s (Junie)
        assertContains(verbose, listOf("shop", "1s", "(1)", "0ms", "(0)", "—"))
        assertContains(verbose, listOf("search", "2", "7s"))
        // The default thresholds (10 tool calls, 10 Embark sessions) hide a sample this small.
        val small = ok("metrics")
        // Every session has three or fewer tool calls, which is below the default of 10, so all 3
        // sessions are dropped.
        assertContains(small, "Sessions:            0  (with Embark: 0, filter: ≥10 tool calls — dropped 3 trivial)")
        assertContains(small, "Cohort comparison skipped — only 0 session(s) used Embark")
    }

    @Test
    fun `metrics sessions lists them newest first`() {
        writeSessions()
        // Keeps the indented data rows, skips the header row containing Id, and splits each row
        // into columns on two or more spaces.
        val rows = ok("metrics", "sessions", "--min-tool-calls", "0").lines().filter { it.startsWith("  ") && "  Id " !in it }
            .map { it.trim().split(Regex(" {2,}")) }
        // Ids are cut to eight characters, so session-0001 shows as session-. The rows run from
        // the newest session to the oldest.
        assertEquals(listOf("session-", "c1b2c3d4", "c1a2b3c4"), rows.take(3).map { it[0] })
        // Tokens add every count: 900 + 100 gives 1.0k, 3000 + 1000 + 400 gives 4.4k, and 1000 +
        // 100 + 500 + 50 + 300 + 200 = 2150 gives 2.2k. The Embark times are 3 s and 4 + 2 = 6 s.
        assertEquals(listOf("junie app ✓ used 1 3s 1 1.0k", "codex shop · unavailable 0 1s 1 4.4k", "claude demo ✓ used 2 6s 1 2.2k"),
            rows.take(3).map { it.drop(2).joinToString(" ") })
    }

    @Test
    fun `metrics session shows a session's summary and its Claude timeline`() {
        writeSessions()
        // A prefix that matches exactly one id selects that session.
        val claude = ok("metrics", "session", "c1a2").lines().map { it.trim().split(Regex(" {2,}")) }
        assertContains(claude, listOf("Session c1a2b3c4-0000-4000-8000-000000000001"))
        assertContains(claude, listOf("Tool calls:", "3", "(errors 1, files touched 1)"))
        // The hook count comes from the progress record whose hookEvent is SessionStart.
        assertContains(claude, listOf("Embark hooks:", "SessionStart 1"))
        // Timeline rows begin with an hh:mm:ss time, which is dropped here. Each duration runs
        // from a tool_use to its tool_result (4 s, 2 s and 1 s), and the Edit result's is_error
        // shows as [error].
        assertEquals(listOf(listOf("Exploring", "Bash", "4s", "[embark] embark search login"),
            listOf("Exploring", "mcp__embark__code_search", "2s", "[embark] query: login"), listOf("Editing", "Edit", "1s", "[error] w/demo/Login.kt")),
            claude.filter { it[0].matches(Regex("\\d\\d:\\d\\d:\\d\\d")) }.map { it.drop(1) })
        val codex = ok("metrics", "session", "c1b2")
        listOf("Agent:          Codex", "Project:        shop", "Tokens:         4.4k", "Embark calls:   0  (mcp 0, cli 0)",
            "timeline is read from Claude Code session files only").forEach { assertContains(codex, it) }
    }

    @Test
    fun `metrics session refuses an ambiguous or unknown id`() {
        writeSessions()
        // c1 is a prefix of two of the three ids, so the command exits 1 and reports the count on
        // stderr.
        val ambiguous = runEmbark(home, "metrics", "session", "c1")
        assertEquals(1, ambiguous.exitCode)
        assertContains(ambiguous.stderr, "'c1' matches 2 sessions")
        val unknown = runEmbark(home, "metrics", "session", "zzz")
        assertEquals(1, unknown.exitCode)
        assertContains(unknown.stderr, "no session id starts with 'zzz'")
    }
}
